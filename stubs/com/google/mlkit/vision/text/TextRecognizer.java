// Stand-in for ML Kit's text recognizer: reads the bitmap with Debian's tesseract (tesseract-ocr,
// tesseract-ocr-chi-sim) in a separate process.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    private final String language;

    TextRecognizer(String language) { this.language = language; }

    public Task<Text> process(InputImage image) {
        return new Task<>(() -> {
            File png = File.createTempFile("ocr", ".png");
            try {
                try (FileOutputStream out = new FileOutputStream(png)) {
                    image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                ProcessBuilder pb = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", language, "--psm", "6")
                        .redirectError(ProcessBuilder.Redirect.DISCARD);
                pb.environment().put("OMP_THREAD_LIMIT", "1");
                Process p = pb.start();
                String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
                return new Text(text);
            } finally {
                png.delete();
            }
        });
    }

    /**
     * Releases nothing in this stub, unlike ML Kit, whose close frees the recognizer's resources.
     */
    public void close() {}
}
