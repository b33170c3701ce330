package com.seltavia.android.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.seltavia.android.connection.network.UserCallback;
import com.seltavia.android.util.CoordinateFormatter;
import com.seltavia.android.util.UrlBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one photo file as a multipart POST on a background thread, after trying to tag it with
 * the device location. Only a 201 response yields "upload successful" with the parsed JSON. Every
 * other outcome yields "upload failed" with null.
 */
public class PhotoUploader extends AsyncTask<Void, Integer, Void> {

    private Context context;

    private Bitmap bitmap;
    private File file;
    private String uploadUrl;
    private ProgressBar progressBar;
    private String fileName;
    private String fieldName = "userPhoto";
    private String lineEnd = "\r\n";
    private String twoHyphens = "--";
    /**
     * The same boundary is placed in the Content-Type header and in every delimiter line. The two
     * must match for the server to split the parts.
     */
    private String boundary = "*****";

    UserCallback callback;
    LocationTracker locationTracker;
    /**
     * Written from the tracker callback and read by the background thread in uploadPhoto, hence
     * volatile.
     */
    volatile Location location;
    Double latitude;
    Double longitude;

    public PhotoUploader(Context context, File file, String uploadUrl,
                         ProgressBar progressBar, UserCallback cb) {

        this.context = context;
        this.file = file;
        this.uploadUrl = uploadUrl;
        this.callback = cb;
        this.progressBar = progressBar;
    }

    // invoked on the UI thread before the task is executed
    @Override
    protected void onPreExecute() {

        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A real Location stops further updates after the first fix. Any other result rebuilds a
        // Location from earlier coordinates, if there were any.
        locationTracker = new LocationTracker(context, new UserCallback() {
            @Override
            public void onResult(String result, Object values) {

                if (values!=null && values instanceof Location) {
                    locationTracker.stopUpdates();
                    location = (Location) values;
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                } else if (latitude != null) {

                    location = new Location("");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                }

            }
        });

        // Location is requested only if a provider is enabled. The upload does not wait for a fix:
        // if none has arrived by the time uploadPhoto runs, no location is written.
        if (locationTracker.isLocationAvailable()) {
            locationTracker.requestLocation();
        }
    }

    // invoked on the UI thread when progress is published
    @Override
    protected void onProgressUpdate(Integer... values) {

        if (progressBar != null) {
            progressBar.setProgress(values[0]);
        }
    }

    // invoked on the UI thread after the background computation finishes
    @Override
    protected void onPostExecute(Void result) {

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    // the code to be executed in a background thread.
    @Override
    protected Void doInBackground(Void... params) {
        try {

            // Build the upload URL
            String fullurl = uploadUrl;
            UrlBuilder urlBuilder = new UrlBuilder();
            fullurl = urlBuilder.buildUrl(fullurl, null);

            // Upload the image to the server
            uploadPhoto(fullurl,file);

        } catch (Exception e) {
            e.printStackTrace();
            callback.onResult("upload failed", null);
        }
        return null;
    }

    /**
     * Changes the file on disk in place. IO errors are swallowed, so the upload goes ahead without
     * location tags.
     */
    private void writeLocationExif(String filePath, Location location){

        // Without a known location there is nothing to write
        if (location == null) {
            return;
        }

        // Write/update exif information with the new location and time.
        // Get the Exif data
        try {

            ExifInterface exifInterface = new ExifInterface(filePath);

            // Set the GPS coordinates
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                    CoordinateFormatter.toRational(location.getLatitude()));
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                    CoordinateFormatter.latitudeRef(location.getLatitude()));
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
                    CoordinateFormatter.toRational(location.getLongitude()));
            exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                    CoordinateFormatter.longitudeRef(location.getLongitude()));
            // EXIF DateTime uses colons in the date part as well, formatted in the default time
            // zone. Example: "2020:01:31 14:05:09".
            String timeStamp = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                    .format(new Date(location.getTime()));

            // Set the time and date
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME,
                    timeStamp);

            // Save the new attributes in the photo file
            exifInterface.saveAttributes();

        } catch (IOException ex) {
        }
    }

    public void uploadPhoto(String urlPath, File file)
            throws IOException, JSONException {
        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        try {
            // Open an exif interface for file
            writeLocationExif(file.getPath(), location);
            ExifInterface exifInterface = new ExifInterface(file.getPath());

            DataOutputStream outputStream;
            fileName = file.getName();

            URL url = new URL(urlPath);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);

            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection
                    .setRequestProperty(
                            "Content-Type",
                            "multipart/form-data;boundary=" + this.boundary);

            outputStream = new DataOutputStream(
                    httpUrlConnection.getOutputStream());

            // Part layout: "--boundary" CRLF, the Content-Disposition header, an empty line, the
            // image bytes, CRLF, then the closing "--boundary--" CRLF.
            outputStream.writeBytes(this.twoHyphens + this.boundary
                    + this.lineEnd);
            outputStream
                    .writeBytes("Content-Disposition: form-data; name=\""
                            + this.fieldName + "\";filename=\""
                            + this.fileName + "\"" + this.lineEnd);

            outputStream.writeBytes(lineEnd);

            byte[] bytes = new byte[(int) file.length()];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (FileInputStream photo = new FileInputStream(file)) {
                // If the file cannot be decoded, bitmap is null and the compress call throws,
                // which ends in the failure callback.
                bitmap = BitmapFactory.decodeStream(photo);
            }
            // The uploaded bytes are a fresh JPEG at quality 75, not the bytes of the file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
            bytes = bos.toByteArray();

            outputStream.write(bytes);

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(this.twoHyphens + this.boundary
                    + this.twoHyphens + this.lineEnd);

            outputStream.flush();
            outputStream.close();

            // Response from the server
            int serverResponseCode = httpUrlConnection.getResponseCode();

            // Status codes of 400 and above are read from the error stream, because getInputStream
            // throws for those.
            inputStream = new BufferedInputStream(serverResponseCode < 400
                    ? httpUrlConnection.getInputStream() : httpUrlConnection.getErrorStream());

            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();

            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }
            r.close();

            String serverResponse = total.toString();

            // Only 201 counts as success. A 200 or any other code is reported as a failure.
            if (serverResponseCode == 201) {
                JSONObject jsonObject = new JSONObject(serverResponse);
                callback.onResult("upload successful", jsonObject);

            } else {
                callback.onResult("upload failed", null);
            }

        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (httpUrlConnection!=null) {
                httpUrlConnection.disconnect();
            }
        }
    }
}
