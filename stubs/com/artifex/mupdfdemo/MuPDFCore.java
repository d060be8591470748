/*
 * Local stand-in for MuPDF's MuPDFCore (not the vendor's code; MuPDF is not served by Maven
 * Central). A renderer is not rebuilt: this opens the PDF file, counts its pages and draws a page
 * with Android's own PdfRenderer where the platform can; where it can't, pages are counted from
 * the file's page objects and shown as plain numbered pages (MuPDFPageAdapter).
 */
package com.artifex.mupdfdemo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern PAGES_COUNT = Pattern.compile("/Type\\s*/Pages[^>]*?/Count\\s+(\\d+)|/Count\\s+(\\d+)[^>]*?/Type\\s*/Pages");

    private final int pageCount;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;

    /** Throws when the file can't be read, is not a PDF, or holds no page. */
    public MuPDFCore(String path) throws Exception {
        File file = new File(path);
        String content = readLatin1(file);
        if (!content.startsWith("%PDF-")) {
            throw new Exception("Not a PDF file: " + path);
        }
        int count = 0;
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            count = renderer.getPageCount();
        } catch (Throwable t) {
            onDestroy();
        }
        if (count <= 0) {
            onDestroy();
            count = countPageObjects(content);
        }
        if (count <= 0) {
            throw new Exception("No page in " + path);
        }
        pageCount = count;
    }

    /** The stand-in needs no native library. */
    public static boolean isLibraryAvailable() {
        return true;
    }

    public int countPages() {
        return pageCount;
    }

    /**
     * The page drawn on a white bitmap of the given width, or null when the platform renderer is
     * not there.
     */
    public synchronized Bitmap drawPage(int index, int width) {
        if (renderer == null || width <= 0) {
            return null;
        }
        try {
            PdfRenderer.Page page = renderer.openPage(index);
            try {
                int height = page.getWidth() > 0 ? width * page.getHeight() / page.getWidth() : width;
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } finally {
                page.close();
            }
        } catch (Throwable t) {
            return null;
        }
    }

    public synchronized void onDestroy() {
        if (renderer != null) {
            try {
                renderer.close();
            } catch (Throwable ignored) {
            }
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
            descriptor = null;
        }
    }

    private static int countPageObjects(String content) {
        int count = 0;
        Matcher pages = PAGE_OBJECT.matcher(content);
        while (pages.find()) {
            count++;
        }
        if (count == 0) {
            // Page objects packed in compressed streams: use the page tree's own count.
            Matcher tree = PAGES_COUNT.matcher(content);
            while (tree.find()) {
                String n = tree.group(1) != null ? tree.group(1) : tree.group(2);
                count = Math.max(count, Integer.parseInt(n));
            }
        }
        return count;
    }

    private static String readLatin1(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }
}
