/*
 * A checked exception for failed generations.
 */
package research.ch.cern.unicos.plugins.interfaces;

/**
 * Stand-in for the host's generation failure.
 */
public class GenerationException extends Exception {
  private static final long serialVersionUID = 1L;

  public GenerationException(String message, Throwable cause) {
    super(message, cause);
  }

  public GenerationException(String message) {
    super(message);
  }
}
