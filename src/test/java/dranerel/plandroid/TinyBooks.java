package dranerel.plandroid;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: writes the tiny .plax book the start tests open.
 */
final class TinyBooks {

    private TinyBooks() {
    }

    /**
     * A .plax: two chapters of text, then the index (ChaptersList with the book name and type,
     * each Chapter with its title and sPos/ePos offsets) and the "###INDEXATION###=" line.
     */
    static File writePlax(File file, String bname) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder index = new StringBuilder("<ChaptersList bname=\"" + bname + "\" type=\"bk\">");
        for (int chapter = 1; chapter <= 2; chapter++) {
            int start = out.size();
            out.write(("<p>Chapter " + chapter + " of " + bname + ".</p>\n").getBytes(StandardCharsets.UTF_8));
            index.append("<Chapter><title>Chapter ").append(chapter).append("</title><sPos>").append(start)
                    .append("</sPos><ePos>").append(out.size()).append("</ePos></Chapter>");
        }
        int indexPosition = out.size();
        out.write((index + "</ChaptersList>\n###INDEXATION###=" + indexPosition).getBytes(StandardCharsets.UTF_8));
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }
}
