/*
 * Runs one network operation against the fountains server per task instance, chosen by an integer
 * code passed as the first execute argument, and reports back to the UI through a Handler.
 * doInBackground dispatches to a private method that builds name/value pairs, sends them through
 * executeRequest and reads the integer "code" attribute of the XML reply, publishing status
 * strings on the way that onProgressUpdate forwards to postStatus. When the background work ends,
 * onPostExecute hands the result to handleResult on the main thread, which sends a Bundle whose
 * "function" key tells the UI which result arrived. Operation 0 shares loadingPoints, mapCenter
 * and previousCenter with the activity under activity.centerLock, and loaded fountains go to the
 * activity straight from the background thread. An AsyncTask runs only once per instance, so
 * operation and the result fields describe that single run.
 */
package com.synerex.nasoni;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Nasoni Async Task (NASONI REQUEST TASK)
 */

public class NasoniRequestTask extends AsyncTask {
    // Half side of the square searched around the position, in degrees (about 1 km)
    private static final float LoadPointsWidth = 0.008993216F;

    /**
     * Read from the static mdcNasoni.instance when the task is constructed, so every resource
     * lookup, shared flag and callback below goes to whichever activity instance was current at
     * that moment.
     */
    mdcNasoni activity = mdcNasoni.instance;    // Activity
    /**
     * Set from params[0] in doInBackground and read again by handleResult and onCancelled, so all
     * three must switch on the same codes; each code also fixes the layout of the remaining
     * execute arguments.
     */
    int operation;                          // Operation to be performed:
    // 0 = get the closest fountains around me
    // 1 = login (check username and password)
    // 2 = store point
    // 3 = delete point
    // 4 = logout
    // 5 = register
    // 6 = restore point
    // 7 = update email
    // 8 = update password
    // 9 = check app version
    // 10 = send version log
    boolean pointsLoaded = false;               // True if points have been loaded
    /**
     * Copied from params[3] for a login; handleResult calls activity.refreshAfterLogin only when
     * it equals 1, after the login message has been sent.
     */
    int refreshAfter = 0;                       // If 1 refresh after login
    /**
     * Written by checkAppVersion during operation 9 on the background thread and sent to the UI as
     * "param1" by handleResult; it stays -1 if that operation never runs.
     */
    int versionStatus = -1;                     // App version status (1 = valid, 0 = too old, -1 = error)
    /**
     * Set by storePoint, which resets it to -1 on every parsed reply and copies the caller's id
     * only when the server answers code 1; a failed request leaves it at -1.
     */
    int storedId = -1;                          // Id of the stored nasone(for page refresh)
    /**
     * Every UI update from this task goes through this handler as a Message whose Bundle carries
     * an integer "function" key: status text uses 0 and each operation's result uses its own
     * operation code.
     */
    Handler handler;                            // Handler used to update the screen

    // The constructor
    public NasoniRequestTask(Handler handler) {
        // Saves the handler
        this.handler = handler;
    }

// **************************** BACKGROUND THREAD EXECUTION ***********************************
    // Method doInBackground performs the task: put it here! It may performs calls to method publishProgress to update the UI

    @Override
    protected Boolean doInBackground(Object... params) {
        // Argument layout by operation: 1 = username, password, refreshAfter; 2 = name, lat, lng,
        // notes and an optional int id; 3 and 6 = point id; 5 = username, password, email; 7 =
        // email; 8 = password; 0, 4, 9 and 10 take nothing more.
        operation = (int)params[0];                                                          // The first part is the operation code

        // Only operations 0 and 5 return a non-null Boolean; every other branch breaks to the
        // final return null, which handleResult tolerates because only its cases 0 and 5 read the
        // result.
        switch (operation) {
            case 0:
                // Retrieves close fountains

                // Updates the textstatus view to advise the user
                publishProgress(activity.getResources().getString(R.string.looking_for_fountains));

                // Points are loaded only if no other thread is loading them, reloadAfterZoom is false and a map center is set
                float myLatitude;
                float myLongitude;
                // The test and the claim of loadingPoints happen under one lock so two tasks
                // started together cannot both pass; taking mapCenter and nulling it in the same
                // block lets handleResult tell, by finding it non-null later, that a newer center
                // arrived during the load.
                synchronized(activity.centerLock) {
                    if (activity.loadingPoints || activity.reloadAfterZoom || activity.mapCenter == null) {
                        // Any of the three conditions clears the flag and ends with false, so
                        // handleResult's case 0 neither clears it again nor reloads.
                        activity.loadingPoints = Boolean.FALSE;
                        return false;
                    }
                    // Indicates that I'm loading points
                    activity.loadingPoints = Boolean.TRUE;

                    // The center is copied into floats before the lock is released, so loadPoints
                    // works on a fixed position even if mapCenter changes meanwhile.
                    myLatitude = (float) activity.mapCenter.latitude;
                    myLongitude = (float) activity.mapCenter.longitude;

                    // Saves the map center as new previous position
                    activity.previousCenter = activity.mapCenter;
                    activity.mapCenter = null;
                }

                // Runs outside the lock because it blocks on network I/O; loadingPoints keeps
                // other tasks out until handleResult or onCancelled clears it.
                loadPoints(myLatitude,myLongitude);

                // Returns true even when loadPoints failed on the network, so handleResult always
                // releases loadingPoints after an attempted load.
                return true;
            case 1:
                String username = (String)params[1];

                publishProgress(activity.getResources().getString(R.string.logging_in_as) + " " + username);

                String password = (String)params[2];
                // Cast to Integer, so the caller must pass a boxed int in the fourth position.
                refreshAfter = (Integer)params[3];

                login(username, password);
                break;
            case 2:
                // Stores the point
                String notes = (String)params[4];
                String name = (String) params[1];
                String lat = (String)params[2];
                String lng = (String)params[3];
                // Example: execute(2, "Fontana", "41.9", "12.5", "note") has length 5, so id stays
                // -1; adding 7 as a sixth argument makes a successful store report 7 back through
                // storedId.
                int id;

                // If params[5] exists, set the id from it, else keep it at -1
                if (params.length > 5) {
                    id = (int)params[5];
                }
                else id = -1;

                storePoint(name,lat,lng,notes,id);
                break;
            case 3:
                // Deletes the point
                String pointId = (String)params[1];
                deletePoint(pointId);
                break;
            case 4:
                // Logout
                logout();
                break;
            case 5:
                // Registers a new user
                String registerEmail = (String)params[3];
                String registerUsername = (String)params[1];
                String registerPassword = (String)params[2];

                // This boolean becomes the task result, which handleResult sends as "param1" for
                // function 5.
                return register(registerUsername, registerPassword, registerEmail);
            case 6:
                // Restores the point
                String restoreId = (String)params[1];
                restorePoint(restoreId);
                break;
            case 7:
                // Update email
                String newEmail = (String)params[1];
                updateEmail(newEmail);
                break;
            case 8:
                // Update Password
                String newPassword = (String)params[1];
                updatePassword(newPassword);
                break;
            case 9:
                // Checks the version of the application
                versionStatus = checkAppVersion(activity);
                break;
            case 10:
                // Logs the version of the application
                sendVersionLog();
                break;
        }

        // Operations 1 to 4 and 6 to 10 report through handleResult without a result value, using
        // only the fields set during the run.
        return null;
    }

    // Sends a status string to the UI through the handler
    public void postStatus (String newStatus) {
        // Runs on either thread: onProgressUpdate calls it on the main thread and onCancelled
        // calls it directly; the handler delivers the message on its own looper either way.
        Message msg = handler.obtainMessage();
        Bundle b = new Bundle();

        // function 0 == UpdateStatus
        b.putInt("function", 0);
        b.putString("string", newStatus);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    // Called by onPostExecute in the main thread to handle the doInBackground result
    // Parameter result contains the return value from doInBackground
    protected void handleResult(Boolean result) {
        // Runs on the main thread via onPostExecute, so calls into the activity here happen on the
        // main thread, unlike addFountain and the load callbacks in the load methods.
        Message msg;
        Bundle b;

        switch (operation) {
            case 0:
                // When result is true the flag is released and, if the map moved while loading
                // (mapCenter set again after doInBackground nulled it), a new load starts at once
                // for that center; a false result means doInBackground already cleared the flag.
                synchronized(activity.centerLock) {
                    // Indicates that the points-loading task has ended
                    if (result) {
                        activity.loadingPoints = Boolean.FALSE;
                        if (activity.mapCenter != null) {
                            // Reloads points
                            activity.reloadPoints(activity.mapCenter);
                        }
                    }
                }
                break;
            case 1:
                // The login result carries no data; the logged-in state and email were already
                // sent earlier by notifyUserLogged as function 2 with param1 0.
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 1); // Type of function for the UI to run
                msg.setData(b);
                handler.sendMessage(msg);

                if (refreshAfter == 1)
                    activity.refreshAfterLogin();
                break;
            case 2:
                msg = handler.obtainMessage();
                b = new Bundle();

                // Function 2 is shared with notifyUserLogged; "param1" 1 marks a store result,
                // while 0 marks a login-state update.
                b.putInt("function", 2); // Type of function for the UI to run
                b.putInt("param1", 1);
                // Holds -1 unless the server accepted the store and the caller supplied an id.
                b.putInt("idNasoneToBeRemoved",storedId);
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 3:
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 3); // Type of function for the UI to run
                // "param1" is 1 whatever code the server returned; the outcome text was already
                // shown through status messages.
                b.putInt("param1", 1);
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 4:
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 4); // Type of function for the UI to run
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 5:
                msg = handler.obtainMessage();
                b = new Bundle();
                b.putInt("function", 5); // Type of function for the UI to run
                // Unboxes the Boolean returned by register, which this operation always supplies.
                b.putBoolean("param1", result);
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 6:
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 6); // Type of function for the UI to run
                b.putInt("param1", 1);
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 7:
                // Email updated
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 7); // Type of function for the UI to run
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 8:
                // Updates password
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 8); // Type of function for the UI to run
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 9:
                // Sends back the version status
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 9); // Type of function for the UI to run
                // Read here on the main thread after checkAppVersion set it on the background
                // thread.
                b.putInt("param1", versionStatus);
                msg.setData(b);
                handler.sendMessage(msg);
                break;
            case 10:
                // Version log sent
                msg = handler.obtainMessage();
                b = new Bundle();

                b.putInt("function", 10); // Type of function for the UI to run
                msg.setData(b);
                handler.sendMessage(msg);
                break;
        }

        super.onPostExecute(result);
    }

    // Executes if this asynctask is cancelled
    @Override
    protected void onCancelled()
    {
        // AsyncTask calls onCancelled instead of onPostExecute once cancelled, so this is the only
        // place a cancelled load releases loadingPoints.
        switch (operation) {
            case 0:
                synchronized(activity.centerLock) {
                    // Shows the "Operation canceled" message
                    postStatus(activity.getResources().getString(R.string.operation_canceled));
                    // Indicates that the points-loading task has been canceled
                    activity.loadingPoints = Boolean.FALSE;
                    // Clearing mapCenter also drops any center that arrived during the cancelled
                    // load, so no reload follows.
                    activity.mapCenter = null;
                }
                break;
            default:
                break;
        }
        super.onCancelled();

    }

    @Override
    protected void onPostExecute(Object result) {
        // Every operation's result goes through handleResult; the cast accepts the null that most
        // operations return.
        handleResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    // Shows the published status string
    @Override
    protected void onProgressUpdate(Object... values) {
        // Only the first published value is used, and it must be a String.
        postStatus((String) values[0]);
        super.onProgressUpdate(values);
    }

    // *************************** PRIVATE METHODS *************************************
    // Login to the website
    private void login(String username, String password) {
        // Set up the XML tree
        Document doc = null;

        // Compared by reference: the recursive call with the literal "" takes the else branch and
        // sends no parameters, so the server reports the current session instead of checking
        // credentials.
        if (username != "") {
            // I want to execute a normal login, so I add all the parameters
            // Create a new list of name/value Pairs
            List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(2);
            params.add(new Pair<String, String>("username", username));
            params.add(new Pair<String, String>("password", password));

            // Prepares the HTTP request
            doc = executeRequest("http://www.fountains-server.example/Nasoni/accessi.php", params);
        }
        else {
            // I want to check the current session, so I do not put parameters
            // Prepares the HTTP request
            doc = executeRequest("http://www.fountains-server.example/Nasoni/accessi.php", null);
        }
        if (doc != null) {
            // The reply must contain a "code" element with a "value" attribute that parses as an
            // integer; codes outside 1 to 4 produce no message and no login notification.
            Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

            String email = "";
            // Only the session check reads the "user" element; after a credential login the email
            // stays empty and the UI receives an empty string.
            if (username == "") {
                NamedNodeMap nnm = doc.getElementsByTagName("user").item(0).getAttributes();
                if (nnm.getNamedItem("email") != null)
                    email = nnm.getNamedItem("email").getNodeValue();
            }
            if (code == 1) {
                // Logged in!
                publishProgress(activity.getResources().getString(R.string.recognized_as_veteran));

                // Example: code 2 from the credential call leads to the session check, whose code
                // 1 reply reaches this call with the email read from "user".
                notifyUserLogged(true, email);
            }
            else if (code == 2) {
                publishProgress(activity.getResources().getString(R.string.already_set_as_diver));
                // Checks the current session
                login("", "");
            }
            else if (code == 3) {
                // Unknown username!
                publishProgress(activity.getResources().getString(R.string.username_not_found));
                notifyUserLogged(false, "");
            }
            else if (code == 4) {
                // Wrong Password!
                publishProgress(activity.getResources().getString(R.string.wrong_password));
                notifyUserLogged(false, "");
            }
        }
    }

    // Execute a request
    private Document executeRequest (String requestUrl, List<Pair<String, String>> params) {
        // The URI builder only percent-encodes the pairs into a query string; the connection
        // itself opens the bare requestUrl.
        Uri.Builder builder = Uri.parse(requestUrl).buildUpon();

        if (params != null) {
            for (Pair<String, String> p : params) {
                builder.appendQueryParameter(p.first, p.second);
            }
        }

        Uri uri = builder.build();
        HttpURLConnection urlConnection = null;

        // Set up the XML tree
        Document doc = null;

        try {
            // The parameters, the password among them, go in the body alone
            URL url = new URL(requestUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // With output enabled, the encoded pairs are written as the request body, for example
            // "id=12" for deletePoint.
            urlConnection.setDoOutput(true);

            String encodedQuery = uri.getEncodedQuery();
            // A null list gives no query, so nothing is written; logout and the session check rely
            // on this.
            if (encodedQuery != null) {
                OutputStream os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(encodedQuery);
                writer.flush();
                writer.close();
                os.close();
            }

            urlConnection.connect();

            // Any status other than 200, and any exception from connecting, writing, reading or
            // XML parsing, gives a null return after a no_connectivity status, so callers need
            // only a null check.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = urlConnection.getInputStream();

                // The whole reply is parsed into a DOM before finally closes the connection.
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
            else
                publishProgress(activity.getResources().getString(R.string.no_connectivity));
        }
        catch (Exception e) {
            // Nasoni not reachable
            publishProgress(activity.getResources().getString(R.string.no_connectivity));
        }
        finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return doc;
    }

    // Deletes a Point
    private void deletePoint (String id) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(1);
        params.add(new Pair<String, String>("id", id));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/delete_pointi.php", params);

        if (doc != null) {
            Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

            // Codes 1 to 3 each publish a message; other codes and a null reply publish nothing
            // more, and handleResult still sends function 3.
            if (code == 1) {
                publishProgress(activity.getResources().getString(R.string.point_destroyed));
            }
            else if (code == 2) {
                publishProgress(activity.getResources().getString(R.string.need_privileges2));
            }
            else if (code == 3) {
                publishProgress(activity.getResources().getString(R.string.still_on_training));
            }
        }
    }

    // Sends the version log
    private void sendVersionLog () {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(1);
        params.add(new Pair<String, String>("origin", "1"));
        // The version string comes from the app's R.string.version resource, and origin is fixed
        // to "1".
        params.add(new Pair<String, String>("version", activity.getString(R.string.version)));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/logBorracceRequest.php", params);

        if (doc != null) {
            // The response code is read but not used
            doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue();
        }
    }

    // Logs out
    private void logout () {
        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/logouti.php", null);
        // The login state is cleared whenever the server replied with parseable XML; its contents
        // are not checked.
        if (doc != null) {
            publishProgress(activity.getResources().getString(R.string.logout_succeeded));
            notifyUserLogged(false, "");
        }
    }

    // Load Points data
    private void loadPoints (float myLatitude, float myLongitude) {
        publishProgress(activity.getResources().getString(R.string.retrieving_close_fountains));

        // Calculates the upper and lower limits
        String latMin = String.valueOf(myLatitude - LoadPointsWidth);
        // Example: center (41.9, 12.5) gives latmin ≈ 41.891, latmax ≈ 41.909, lngmin ≈ 12.491,
        // lngmax ≈ 12.509; the arithmetic is done in float, so the strings carry float rounding.
        String latMax = String.valueOf(myLatitude + LoadPointsWidth);
        String lngMin = String.valueOf(myLongitude - LoadPointsWidth);
        String lngMax = String.valueOf(myLongitude + LoadPointsWidth);
        // "deleted" is "0" when mdcPreferences.nasoniShown is true and "1" otherwise; the
        // concentric request sends the same flag.
        String deleted = mdcPreferences.nasoniShown ? "0" : "1";

        // Passes them as parameters
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(6);
        params.add(new Pair<String, String>("latmin", latMin));
        params.add(new Pair<String, String>("latmax", latMax));
        params.add(new Pair<String, String>("lngmin", lngMin));
        params.add(new Pair<String, String>("lngmax", lngMax));
        params.add(new Pair<String, String>("deleted", deleted));
        // "source" 1 marks the square query; loadConcentricPoints sends 2.
        params.add(new Pair<String, String>("source", "1"));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/readPointsi.php", params);

        // A failed request leaves the activity's fountains untouched and drops the saved center
        // through resetPreviousCenter, while doInBackground still returns true.
        if (doc == null) {
            // If something went wrong, resets the previous center
            activity.resetPreviousCenter();
            return;
        }

        NodeList nl = doc.getElementsByTagName("marker");
        // Example: 7 markers in the square are discarded and the concentric query is sent instead;
        // 10 or more are used as they are. The concentric result is accepted at any size, so there
        // is no further fallback.
        if (nl.getLength() < 10) {
            // I want to load at least ten marker, else I try a concentric research
            loadConcentricPoints(myLatitude, myLongitude);
            return;
        }

        // If I get here, everything went fine, so I erase the previous center
        activity.resetPreviousCenter();

        String name, timestamp, note, user, id;
        float latitude,longitude;

        // Each marker must carry id, name, user, timestamp, note, lat and lng attributes; the note
        // passes through Html.fromHtml so markup and entities become plain text.
        for (int i =0; i<nl.getLength(); i++) {
            NamedNodeMap nnm = nl.item(i).getAttributes();

            // Retrieves data
            id          = nnm.getNamedItem("id").getNodeValue();
            name        = nnm.getNamedItem("name").getNodeValue();
            user        = nnm.getNamedItem("user").getNodeValue();
            timestamp   = nnm.getNamedItem("timestamp").getNodeValue();
            note        = Html.fromHtml(nnm.getNamedItem("note").getNodeValue()).toString();
            latitude    = Float.valueOf(nnm.getNamedItem("lat").getNodeValue());
            longitude   = Float.valueOf(nnm.getNamedItem("lng").getNodeValue());

            // Save data in a new Fountain object
            LatLng pos = new LatLng(latitude, longitude);
            Fountain f = new Fountain(pos, id, name, user, timestamp, note);
            // addFountain runs on the background thread, once per marker, before the activity is
            // told the load finished.
            activity.addFountain(f);
        }
        // The callback receives the requested center, not the markers' positions, and the count in
        // the status equals the number of fountains added.
        activity.onSquarePointsLoaded(new LatLng(myLatitude, myLongitude));
        pointsLoaded = true;
        publishProgress(activity.getResources().getString(R.string.points_refreshed) + " " + nl.getLength());
    }

    // Load Points data
    private void loadConcentricPoints (float myLatitude, float myLongitude) {
        publishProgress(activity.getResources().getString(R.string.retrieving_close_fountains));

        // Passes them as parameters
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
        // Only the center is sent, so the server chooses how far to search; no bounding box is
        // computed here.
        params.add(new Pair<String, String>("latitude", String.valueOf(myLatitude)));
        params.add(new Pair<String, String>("longitude", String.valueOf(myLongitude)));
        params.add(new Pair<String, String>("deleted", mdcPreferences.nasoniShown ? "0" : "1"));
        params.add(new Pair<String, String>("source", "2"));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/readPointsConcentrici.php", params);

        if (doc == null) {
            // If something went wrong, resets the previous center
            activity.resetPreviousCenter();
            return;
        }

        // No minimum count applies here: an empty list still counts as success, resets the saved
        // center and reports 0 fountains.
        NodeList nl = doc.getElementsByTagName("marker");

        // If I get here, everything went fine, so I erase the previous center
        activity.resetPreviousCenter();

        String name, timestamp, note, user, id;
        float latitude,longitude;

        for (int i =0; i<nl.getLength(); i++) {
            NamedNodeMap nnm = nl.item(i).getAttributes();

            // Retrieves data
            id          = nnm.getNamedItem("id").getNodeValue();
            name        = nnm.getNamedItem("name").getNodeValue();
            user        = nnm.getNamedItem("user").getNodeValue();
            timestamp   = nnm.getNamedItem("timestamp").getNodeValue();
            note        = Html.fromHtml(nnm.getNamedItem("note").getNodeValue()).toString();
            latitude    = Float.valueOf(nnm.getNamedItem("lat").getNodeValue());
            longitude   = Float.valueOf(nnm.getNamedItem("lng").getNodeValue());

            // Save data in a new Fountain object
            LatLng pos = new LatLng(latitude, longitude);
            Fountain f = new Fountain(pos, id, name, user, timestamp, note);
            activity.addFountain(f);
        }
        // Differs from loadPoints only in the request and this callback, so a change to marker
        // parsing must be made in both loops.
        activity.onConcentricPointsLoaded(new LatLng(myLatitude, myLongitude));
        pointsLoaded = true;
        publishProgress(activity.getResources().getString(R.string.points_refreshed) + " " + nl.getLength());
    }

    // Register a new user
    private boolean register (String username, String password, String email) {
        // Set up the XML tree
        Document doc = null;

        // Create a new list of name/value Pairs
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
        params.add(new Pair<String, String>("username", username));
        params.add(new Pair<String, String>("password", password));
        params.add(new Pair<String, String>("email", email));
        params.add(new Pair<String, String>("source", "1"));

        // Prepares the HTTP request
        doc = executeRequest("http://www.fountains-server.example/Nasoni/registeri.php", params);

        // A null reply already published no_connectivity inside executeRequest, so only false is
        // returned here.
        if (doc == null) return false;

        // Here code 2 is the success value, unlike the other operations where 1 means success;
        // codes outside 1 to 4 return false without a message.
        Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

        if (code == 1) {
            // Already registered
            publishProgress(activity.getResources().getString(R.string.user_already_registered));
            return false;
        }
        else if (code == 2) {
            // Registered!
            publishProgress(activity.getResources().getString(R.string.registration_succeeded));
            return true;
        }
        else if (code == 3 || code == 4) {
            // Mail error
            publishProgress(activity.getResources().getString(R.string.smtp_error));
            return false;
        }

        return false;
    }

    // Restores a point
    private void restorePoint (String id) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(1);
        params.add(new Pair<String, String>("id", id));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/restore_pointi.php", params);
        if (doc != null) {
            // Same code meanings as deletePoint: 1 done, 2 and 3 privilege messages; the UI is
            // told through function 6 whatever the outcome.
            Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

            if (code == 1) {
                publishProgress(activity.getResources().getString(R.string.point_restored));
            }
            else if (code == 2) {
                publishProgress(activity.getResources().getString(R.string.need_privileges2));
            }
            else if (code == 3) {
                publishProgress(activity.getResources().getString(R.string.still_on_training));
            }
        }
    }

    // Notifies the user has been logged
    private void notifyUserLogged (boolean logged, String nasoniEmail) {
        // Sent from the background thread during login or logout, before handleResult's own
        // message on the same handler, so the UI receives the login state first.
        Message msg;
        Bundle b;

        // Updates the UI
        msg = handler.obtainMessage();
        b = new Bundle();
        b.putInt("function", 2);
        // "param1" 0 separates this from the store result, which shares function 2 with "param1"
        // 1.
        b.putInt("param1", 0);
        b.putBoolean("userlogged", logged);
        b.putString("email", nasoniEmail);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    //StorePoint method
    private void storePoint (String name, String lat, String lng, String notes, int id) {
        // The id is not sent; it is kept only to be echoed back through storedId.
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(4);
        params.add(new Pair<String, String>("name", name));
        params.add(new Pair<String, String>("lat", lat));
        params.add(new Pair<String, String>("lng", lng));
        params.add(new Pair<String, String>("notes", notes));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/store_pointi.php", params);

        if (doc != null)
        {
            Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

            // Reset before the code is checked, so only a code 1 reply in this run can leave an id
            // in storedId.
            storedId = -1;
            if (code == 1) {
                publishProgress(activity.getResources().getString(R.string.nasone_stored));
                storedId = id;
            }
            else if (code == 2) {
                publishProgress(activity.getResources().getString(R.string.need_privileges2));
            }
            else if (code == 3) {
                publishProgress(activity.getResources().getString(R.string.still_on_training));
            }
        }
    }

    // Update email
    private void updateEmail (String email) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(1);
        params.add(new Pair<String, String>("email", email));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/updateMaili.php?", params);

        if (doc != null) {
            // Code 1 confirms the change; 2 and 3 give the same privilege messages as the point
            // operations, and handleResult sends function 7 in every case.
            Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

            if (code == 1) {
                publishProgress(activity.getResources().getString(R.string.nasoni_e_mail_updated));
            }
            else if (code == 2) {
                publishProgress(activity.getResources().getString(R.string.need_privileges2));
            }
            else if (code == 3) {
                publishProgress(activity.getResources().getString(R.string.still_on_training));
            }
        }
    }

    // Update password
    private void updatePassword (String password) {
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>(1);
        params.add(new Pair<String, String>("password", password));

        // Prepares the HTTP request
        Document doc = executeRequest("http://www.fountains-server.example/Nasoni/updatePasswordi.php", params);

        if (doc != null) {
            // Same code meanings as updateEmail; handleResult sends function 8 whatever the
            // outcome.
            Integer code = Integer.valueOf(doc.getElementsByTagName("code").item(0).getAttributes().getNamedItem("value").getNodeValue());

            if (code == 1) {
                publishProgress(activity.getResources().getString(R.string.nasoni_password_updated));
            }
            else if (code == 2) {
                publishProgress(activity.getResources().getString(R.string.need_privileges2));
            }
            else if (code == 3) {
                publishProgress(activity.getResources().getString(R.string.still_on_training));
            }
        }
    }

    // Checks the app version and returns 1 if it's ok
    int checkAppVersion(Context context) {
        URL text;
        BufferedReader in = null;
        HttpURLConnection urlConnection = null;
        String versionStr;

        try {
            // The file's first line must hold the minimum required versionCode as a plain integer.
            text = new URL("http://www.fountains-server.example/Nasoni/minAndroidVersion.txt");

            urlConnection = (HttpURLConnection) text.openConnection();
            // Caching is turned off so a raised minimum is seen on the next check.
            urlConnection.setUseCaches(false);
            urlConnection.connect();
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in1 = urlConnection.getInputStream();
                in = new BufferedReader(new InputStreamReader(in1, "UTF-8"));

                versionStr = in.readLine();

                // An empty file or empty first line counts as an error, -1, not as a pass.
                if (versionStr != null && versionStr.length() > 0) {
                    int versionInt;
                    int installedVersionInt = 0;
                    try {
                        // Example: a server value of 42 with installed versionCode 40 returns 0,
                        // and with 42 or more returns 1; text like "4.2" throws
                        // NumberFormatException here and returns -1.
                        versionInt = Integer.valueOf(versionStr);
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        installedVersionInt = pInfo.versionCode;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return -1;                      // Error
                    }
                    // versionInt contains version needed
                    if (installedVersionInt < versionInt) {
                        return 0;                       // Installed version too old
                    }
                    else {
                        return 1;                       // All ok
                    }
                }
                else return -1; // Error
            }
            else return -1; // Error
        }
        catch (IOException e) {
            // Connection and read failures also give -1, so the UI cannot tell a network error
            // from a bad value.
            e.printStackTrace();
            return -1; // Error
        }
        finally {
            // The finally block runs on every return above, including those inside the inner try,
            // so the connection and reader are released on every path.
            if (urlConnection != null)
                urlConnection.disconnect();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("mdc", "Error closing stream", e);
                }
            }
        }
    }

}
