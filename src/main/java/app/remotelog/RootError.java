/*
 * Error kinds carried in RootException.errorType.
 */
package app.remotelog;

public enum RootError {
    NO_ROOT_ACCESS,
    SHELL_MARKER_COUNT_ERROR,
    SHELL_EXIT_STATUS_READ_ERROR,
    SHELL_START_ERROR,
    CREATE_BIN_DIR_ERROR,
    CREATE_TEMP_DIR_ERROR,
}
