/*
 * Checks the catalog PDF download against a file server that is started on port 8084 before each
 * test and stopped after it. One test follows the PDF URL named in the bundled catalog data and
 * reads the file's first bytes. The other asks for a file the server lacks and expects
 * FileNotFoundException.
 */
package fr.zenrevan.chorus.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.FileServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Downloading a catalog's PDF (CatalogActivity), from the local file server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // needs none of App's start
public class PdfRequestTest {

    private HttpServer files;

    @Before
    public void startServer() throws Exception {
        // Port 8084 is the one in the hard-coded URL of the missing-PDF test.
        files = FileServer.start(8084);
    }

    @After
    public void stopServer() {
        // A zero delay stops the server at once, which frees the port for the next test's start.
        files.stop(0);
    }

    @Test
    public void downloadsTheCatalogPdfThatTheDataNames() throws Exception {
        String catalogs = new String(Files.readAllBytes(new File("src/main/bundle/catalogs_list.json").toPath()),
                StandardCharsets.UTF_8);
        // The URL comes from the first item of the first result of the first catalog in the
        // bundled list.
        String pdfUrl = new JSONArray(catalogs).getJSONObject(0).getJSONArray("results").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0).getString("pdf");

        try (InputStream pdf = new PdfRequest(pdfUrl).loadDataFromNetwork()) {
            byte[] head = new byte[5];
            assertEquals(5, pdf.read(head));
            // Every PDF file starts with "%PDF-", so five bytes tell a PDF from an error page.
            assertEquals("%PDF-", new String(head, StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void aMissingPdfFailsWithFileNotFoundForTheExpiredCatalogMessage() throws Exception {
        try {
            new PdfRequest("http://localhost:8084/files/catalog_2019.pdf").loadDataFromNetwork();
            fail("no PDF expected");
        } catch (FileNotFoundException expected) {
            // CatalogActivity shows "expired catalog" for this cause
        }
    }
}
