/*
 * Downloads the bytes at a URL into a temporary file as a RoboSpice request and returns a stream
 * over that file. loadDataFromNetwork creates the file and opens the HTTP connection.
 * processStream copies the body into the file through readBytes and a ProgressByteProcessor, then
 * opens the reading stream. The temp file is held in a field shared by these methods, so
 * loadDataFromNetwork must run first.
 */
package fr.zenrevan.chorus.net;

import com.octo.android.robospice.request.ProgressByteProcessor;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.IOUtils;

import timber.log.Timber;

public class PdfRequest extends SpiceRequest<InputStream> {

    private static final int BUF_SIZE = 4096;
    private static final String PREFIX = "pdf";

    private static final String TAG = "PdfRequest";

    private final String mPdfUrl;
    private File mTempFile;

    public PdfRequest(String pdfUrl) {
        super(InputStream.class);
        mPdfUrl = pdfUrl;
    }

    @Override
    public InputStream loadDataFromNetwork() throws Exception {
        Timber.d("loadDataFromNetwork for : " + mPdfUrl);
        // A null suffix gives the default ".tmp" suffix, and the prefix must be at least three
        // characters or createTempFile throws.
        mTempFile = File.createTempFile(PREFIX, null);

        try {
            final URL url = new URL(mPdfUrl);
            final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // getContentLength returns -1 when the server sends no length, and that value reaches
            // the progress processor unchanged.
            return processStream(urlConnection.getContentLength(),
                    urlConnection.getInputStream());

        } catch (MalformedURLException e) {
            Timber.e("Unable to create URL");
            // The file already exists at this point because it is created before the URL is
            // parsed, so every failure path removes it.
            mTempFile.delete();
            throw e;
        } catch (IOException e) {
            Timber.e("Unable to download binary");
            mTempFile.delete();
            throw e;
        }
    }

    private void readBytes(InputStream inputStream, ProgressByteProcessor processor) throws IOException {
        Timber.d("readBytes for : " + mPdfUrl);

        final byte[] buffer = new byte[BUF_SIZE];
        int byteCount;
        try {
            while ((byteCount = inputStream.read(buffer)) != -1) {
                // A false return stops the copy early and leaves only the bytes written so far in
                // the file.
                if (!processor.processBytes(buffer, 0, byteCount)) {
                    break;
                }
            }
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    private InputStream processStream(int contentLength, InputStream inputStream) throws IOException {
        Timber.d("processStream for : " + mPdfUrl);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mTempFile);
            readBytes(inputStream, new ProgressByteProcessor(this, fos, contentLength));

            return new FileInputStream(mTempFile);
        } finally {
            IOUtils.closeQuietly(fos);
            // The file is deleted only after the FileInputStream on it has been opened; swapping
            // the two steps would make the open fail.
            mTempFile.delete();
        }
    }
}
