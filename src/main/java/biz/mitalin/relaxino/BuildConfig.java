package biz.mitalin.relaxino;

/**
 * Automatically regenerated on each build
 */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
