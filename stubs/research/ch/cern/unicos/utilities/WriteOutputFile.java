package research.ch.cern.unicos.utilities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the host's file writer: writes the text, creating the folder where needed.
 */
public final class WriteOutputFile {
  private WriteOutputFile() {
  }

  public static void WriteFile(String path, String text) {
    try {
      Path file = Paths.get(path).toAbsolutePath();
      Files.createDirectories(file.getParent());
      Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
