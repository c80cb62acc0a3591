package com.synerex.nasoni.offlinemanagement;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.synerex.nasoni.R;
import com.synerex.nasoni.TipDialogs;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import model.Fountain;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Lists fountains stored offline. Rows with storing date 0 are unsynchronized, and only those can
 * be selected. Selecting one finishes the host activity with the row id as result code.
 */
public class LocalNasoniFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

	NasoniCursorAdapter adapter;
	
	TipDialogs tipDialogs = null;
	
	/**
	 * The main handler
	 */
	Handler mainHandler = new Handler();
	
	private void showFountainDetails(int position)
	{
		Cursor c = (Cursor) adapter.getItem(position);

		// Indexes follow the projection in onCreateLoader: 0 _id, 1 creation_date, 2 storing_date,
		// 3 name, 4 notes. bindView relies on the same order.
		final int id = c.getInt(0);
		final Date date = new Date(c.getLong(1));
		final long storingDate = c.getLong(2);

		String name = c.getString(3);
		String notes = c.getString(4);
		java.text.DateFormat dateFormat = java.text.DateFormat.
		getDateTimeInstance();
		String strDate = dateFormat.format(date);
		// Show the user an alertDialog with the details of the fountain
		boolean ready;

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.informationTitle));
		String message = getResources().getString(R.string.name) + ": " + name + "\n"
				+ getResources().getString(R.string.notesLabel)
				+ ": " + notes + "\n"
				+ getResources().getString(R.string.dateCreated)
				+ ": " + strDate + "\n";

		// A storing date of 0, which a NULL column also reads as, means not yet synchronized. Only
		// then is the select button offered.
		if (storingDate == 0) {
			ready = true;
			message += (getResources().getString(R.string.notSynchronizedLabel));
		} else {
			ready = false;
			String strStoringDate = java.text.DateFormat.getDateTimeInstance().format(new Date(storingDate));
			message += (getResources().getString(R.string.synchronizedLabel) + " "
					+ strStoringDate);
		}

		// Create a alertDialog with the message describing
		// the notes and name of the fountain. Also two buttons:
		// one to select the fountain (only if not synchronized),
		// and one to delete it.
		
		
		if (ready) {
			builder.setPositiveButton(R.string.select, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onSelectClicked(LocalNasoniFragment.this, id);
						}
					});
			
		}
		builder.setNeutralButton(R.string.delete, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeleteClicked(LocalNasoniFragment.this, id);
			}
		});
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();

		// Show the delete button in red
		Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		// getButton works only after show(), and it is null when that button was not set.
		if (button != null) {
			button.setTextColor(Color.RED);
		}

	}
	
	public static int deleteFountainById(Context context, int id)
	{
		ContentResolver cr = context.getContentResolver();
		String where = "_id = " + id;
		int rowsDeleted = cr.delete(NasoniProvider.CONTENT_URI, where, null);

		return rowsDeleted;
	}

	// Delete the selected Nasoni from the offline
	// database
	private void deleteFountain(final int id)
	{
		Fountain f = loadFountain(getActivity(), id);

		// Deleting an unsynchronized fountain asks first, since it has not been transmitted yet. A
		// synchronized one is deleted straight away.
		if (f.storingDate.getTime() == 0) {
			// Display a message to be sure the user wants to do such a
			// operation,
			// since the Nasoni hasn't been transmitted to the primary site
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(R.string.nasoniNoStored);
			builder.setMessage(R.string.nasoniNoStored_alert);
			builder.setPositiveButton(android.R.string.yes,
					new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteFountainById(getActivity(), id);
						}
					});
			builder.setNegativeButton(android.R.string.no, new OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});

			builder.show();
		} else {
			// Ok, do a regular delete
			deleteFountainById(getActivity(), id);
		}
	}

	/** Load the Nasoni from the offline database (DB)
	 * @param context The current context
	 * @param id Database's Nasoni id
	 */
	public static Fountain loadFountain(Context context, int id)
	{
		Fountain f = null;

		ContentResolver cr = context.getContentResolver();
		String where = "_id = " + id;
		// With a null projection, columns come in table order: 0 _id, 1 latitude, 2 longitude, 3
		// name, 4 notes, 5 status, 6 creation_date, 7 storing_date. These indexes differ from the
		// list's projection.
		Cursor c = cr.query(NasoniProvider.CONTENT_URI, null, where, null,
				null);
		// Returns null when no row matches the id.
		if (c.getCount() > 0) {
			if (c.moveToFirst()) {
				f = new Fountain();
				f.creationDate = new Date(c
						.getLong(6));
				f.id = c.getInt(0);
				f.latitude = c.getFloat(1);
				f.longitude = c
						.getFloat(2);
				f.name = c.getString(3);
				f.notes = c.getString(4);
				f.status = c.getInt(5);
				f.storingDate = new Date(c
						.getLong(7));
			}
		}
		c.close();

		return f;
	}
	
	/**
	 * Set the Nasoni as stored to offline database (DB) and a non-false number if the operation 
	 * was successful
	 * 
	 * @param context The current context
	 * @param id Database's Nasoni id
	 * @return Greater than zero if the Nasoni was updated, zero otherwise.
	 */
	public static int markStored(Context context, int id)
	{
		ContentResolver cr = context.getContentResolver();
		String where = "_id = " + id;
		ContentValues values = new ContentValues();
		// Epoch milliseconds of now. Any value above 0 marks the row as synchronized in the list.
		values.put("storing_date", Calendar.getInstance().getTime().getTime());
		return cr.update(NasoniProvider.CONTENT_URI, values, where, null);
	}
	
	
	
	/**
	 * Complete the operation with a result
	 * @param id The selected Nasoni
	 */
	private void finishWithResult(int id)
	{
		// The fountain id becomes the activity result code.
		getActivity().setResult(id);
		getActivity().finish();
	}

	
	 @Override
	 public void onListItemClick(ListView l, View v, int position, long id) {

	 	System.out.println("mdc: clicked position " + position);
		  //Display a message with the information about the fountain clicked
		  showFountainDetails(position);
		  
		super.onListItemClick(l, v, position, id);
	 }
	
	/**
	 * Called by the Loader to swap cursor
	 */
	public void swapCursor(Loader<Cursor> loader, Cursor data)
	{
		adapter.swapCursor(data);
	}
	
	public void initLoader()
	{
		// mainHandler was created on the thread that built the fragment, so posting moves this
		// call off the worker thread started in onActivityCreated.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				getLoaderManager().restartLoader(0, null, LocalNasoniFragment.this);				
			}
		});
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// This is called when the last Cursor provided to onLoadFinished()
	    // above is about to be closed.  We need to make sure we are no
	    // longer using it.
	    adapter.swapCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		 // We only have one loader, so we can ignore the id.
	    String[] projection = new String[] {"_id",
	    		"creation_date",
	    		"storing_date",
	    		"name",
	    		"notes"};
			
	    Loader<Cursor> loader = new CursorLoader(getActivity(), NasoniProvider.CONTENT_URI, projection, null, null, null);
	
	    // Now create and return a CursorLoader that will take care of
	    // creating a Cursor for the data being displayed.
	    return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// Swap the new cursor in.
		swapCursor(loader, data);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Starts without a cursor. The from/to mapping covers only _id, while bindView fills every
		// field itself.
		adapter=new NasoniCursorAdapter(getActivity(), 
				R.layout.offline_fountains_index_item, 
				null, 
				new String[] {"_id"}, 
				new int[] { R.id.nasoniId }, 
				0);
		
		setListAdapter(adapter);
		
		// Start the loader
		getLoaderManager().initLoader(0, null, this);
		
		// Initialize the loader
		Thread asyncThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
			    initLoader();
				 
			}
		});
		 
		asyncThread.start();
		
		// Load the tip preferences
		tipDialogs = new TipDialogs(getActivity());
		tipDialogs.loadTipPreferences();
		// Show the tip when the offline fountains index is displayed
		tipDialogs.showTip(getActivity(), 5);
	}
	
	/**
	 * Static forwarders used by the dialog listeners.
	 */
	static void onSelectClicked(LocalNasoniFragment form, int id)
	{
		form.finishWithResult(id);
	}
	
	//Is called when the delete button is clicked
	static void onDeleteClicked(LocalNasoniFragment form, int id)
	{
		form.deleteFountain(id);
	}
	
	class NasoniCursorAdapter extends SimpleCursorAdapter
	{

		public NasoniCursorAdapter(Context context, 
				int layout, Cursor c, 
				String[] from, int[] to, int flags)
		{
			super(context, layout, c, from, to, flags);
		}


		/**
		 * Column indexes are as in onCreateLoader. String.valueOf turns a null name or notes into
		 * the text "null".
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			((TextView)view.findViewById(R.id.nasoniId)).
			setText(String.valueOf(cursor.getInt(0)));
			
			TextView textView = (TextView)view.findViewById(R.id.nasoniCreatedDate);
			Date date = new Date(cursor.getLong(1));
			// The pattern gives day/month/year with 24-hour time.
			SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
		    String dateString = formatter.format(date);
		    textView.setText(dateString);
		    
		    try
		    {
				long synchronizationTime = cursor.getLong(2);
				LinearLayout linearl = (LinearLayout)view.findViewById(R.id.layout_background);
				// Synchronized rows show their storing date on green, others are black.
				if(synchronizationTime>0){
					date = new Date(synchronizationTime);
				    String strDate = formatter.format(date);
				    ((TextView)view.findViewById(R.id.storingDate)).setText(strDate);				    
				    linearl.setBackgroundColor(Color.GREEN);
				}else{
					((TextView)view.findViewById(R.id.storingDate)).setText("");
					linearl.setBackgroundColor(Color.BLACK);
				}
		    }
		    catch (Exception e)
		    {
				 System.out.println("mdc: " + e.getMessage());
			}
		    
				
			((TextView)view.findViewById(R.id.fountainName)).
			setText(String.valueOf(cursor.getString(3)));
			((TextView)view.findViewById(R.id.fountainNotes)).
			setText(String.valueOf(cursor.getString(4)));
		}
	}
}
