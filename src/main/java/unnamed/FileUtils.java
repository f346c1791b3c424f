/*
 * Declares an empty subclass, so calls such as FileUtils.encode and FileUtils.toBytes reach
 * AppSetup's inherited static helpers.
 */
package unnamed;

public final class FileUtils extends AppSetup {
}
