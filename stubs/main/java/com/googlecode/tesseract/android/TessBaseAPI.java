// Stand-in for the native Tesseract Android binding (com.googlecode.tesseract.android.TessBaseAPI),
// which is not served for this build. It keeps only the members OfflineOcr uses and hands each page
// to Debian's tesseract program (/usr/bin/tesseract), so recognition is real on the test host.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Runs one tesseract program per page; text, hOCR and word confidences are read from its output. */
public class TessBaseAPI {
    private static final File PROGRAM = new File("/usr/bin/tesseract");

    private final Object lock = new Object();
    private final Map<String, String> variables = new LinkedHashMap<>();
    private File tessdata;
    private String language;
    private int engineMode;
    private int pageSegMode = 3;
    private File work;
    private File image;
    private Process running;
    private boolean stopped;
    private String text;
    private String hocr;
    private int confidence;

    public TessBaseAPI() {
    }

    /** dataPath is the parent of a tessdata folder that holds one traineddata file per language. */
    public boolean init(String dataPath, String language, int engineMode) {
        File data = new File(dataPath, "tessdata");
        if (!PROGRAM.canExecute() || language == null || language.isEmpty()) return false;
        for (String part : language.split("\\+")) {
            if (!new File(data, part + ".traineddata").isFile()) return false;
        }
        tessdata = data;
        this.language = language;
        this.engineMode = engineMode;
        return true;
    }

    public void setPageSegMode(int mode) {
        pageSegMode = mode;
    }

    /** Passed on as "-c name=value". Unlike the engine, names are not checked: the program warns about unknown ones. */
    public boolean setVariable(String name, String value) {
        if (name == null || name.isEmpty() || name.contains("=") || value == null) return false;
        variables.put(name, value);
        return true;
    }

    /** Writes the page as PNG for the program; a new image also clears an earlier stop. */
    public void setImage(Bitmap bitmap) {
        clear();
        try {
            work = Files.createTempDirectory("tess-page").toFile();
            image = new File(work, "page.png");
            try (OutputStream output = new FileOutputStream(image)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new IOException("Bitmap could not be written as PNG.");
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        synchronized (lock) {
            stopped = false;
        }
    }

    /**
     * Recognises the image set last, and returns the page's hOCR. Returns null when stop() ended
     * the run; any other failure of the program is thrown.
     */
    public String getHOCRText(int page) {
        if (tessdata == null || image == null) throw new IllegalStateException("No initialised engine or image.");
        if (hocr != null) return hocr;
        File base = new File(work, "out");
        List<String> command = new ArrayList<>();
        command.add(PROGRAM.getPath());
        command.add(image.getPath());
        command.add(base.getPath());
        command.add("--tessdata-dir");
        command.add(tessdata.getPath());
        command.add("-l");
        command.add(language);
        command.add("--oem");
        command.add(Integer.toString(engineMode));
        command.add("--psm");
        command.add(Integer.toString(pageSegMode));
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            command.add("-c");
            command.add(variable.getKey() + "=" + variable.getValue());
        }
        for (String output : new String[] {"hocr", "tsv", "txt"}) {
            command.add("-c");
            command.add("tessedit_create_" + output + "=1");
        }
        File log = new File(work, "stderr.txt");
        Process process;
        synchronized (lock) {
            if (stopped) return null;
            try {
                ProcessBuilder builder = new ProcessBuilder(command)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(log);
                // One thread, as the Android build runs: OpenMP's waiting threads make a page
                // several times slower on a small machine.
                builder.environment().put("OMP_THREAD_LIMIT", "1");
                process = builder.start();
            } catch (IOException error) {
                throw new IllegalStateException("Cannot start tesseract.", error);
            }
            running = process;
        }
        int exit;
        try {
            exit = process.waitFor();
        } catch (InterruptedException interrupted) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return null;
        } finally {
            synchronized (lock) {
                running = null;
            }
        }
        synchronized (lock) {
            if (stopped) return null;
        }
        try {
            if (exit != 0) {
                throw new IllegalStateException("tesseract exited with " + exit + ": " + read(log).trim());
            }
            String document = read(new File(work, "out.hocr"));
            // The engine's hOCR call gives the page element only, not the whole HTML document.
            int start = document.indexOf("<div class='ocr_page'");
            int end = document.lastIndexOf("</body>");
            hocr = start >= 0 && end > start ? document.substring(start, end) : document;
            text = read(new File(work, "out.txt")).replace("\f", "");
            confidence = meanWordConfidence(read(new File(work, "out.tsv")));
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read tesseract output.", error);
        }
        return hocr;
    }

    /** Recognises first if needed, like the engine. */
    public String getUTF8Text() {
        if (getHOCRText(0) == null) return null;
        return text;
    }

    /** Mean of the words' whole-number confidences (0..100), as the engine computes it; 0 without words. */
    public int meanConfidence() {
        if (getHOCRText(0) == null) return 0;
        return confidence;
    }

    /** May be called from another thread: ends the running program, and getHOCRText returns null. */
    public void stop() {
        synchronized (lock) {
            stopped = true;
            if (running != null) running.destroyForcibly();
        }
    }

    /** Drops the image and results. */
    public void clear() {
        text = null;
        hocr = null;
        confidence = 0;
        image = null;
        if (work != null) {
            File[] files = work.listFiles();
            if (files != null) {
                for (File file : files) //noinspection ResultOfMethodCallIgnored
                    file.delete();
            }
            //noinspection ResultOfMethodCallIgnored
            work.delete();
            work = null;
        }
    }

    /** Ends any run and releases everything; the object is not used again. */
    public void recycle() {
        stop();
        clear();
        tessdata = null;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Word rows (level 5) of the TSV output; column 11 is the confidence and column 12 the word. */
    private static int meanWordConfidence(String tsv) {
        int sum = 0;
        int words = 0;
        for (String row : tsv.split("\n")) {
            String[] cells = row.split("\t", -1);
            if (cells.length < 12 || !"5".equals(cells[0])) continue;
            float value = Float.parseFloat(cells[10]);
            if (value < 0) continue;
            sum += (int) value;
            words++;
        }
        return words == 0 ? 0 : sum / words;
    }
}
