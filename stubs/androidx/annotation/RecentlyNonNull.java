package androidx.annotation;

/**
 * Stand-in for the RecentlyNonNull marker of Google's SDK builds, which no served androidx.annotation
 * artifact ships: marks a value that is never null.
 */
public @interface RecentlyNonNull {
}
