// Stand-in for the maker's feedback service library (not served by any registry).
package ingore.sangee.ingorelib;

public enum ReportMode {
    RELEASE_MODE
}
