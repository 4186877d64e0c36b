package app.connection.type;

/**
 * The target the program is sent to; ProgrammerProtocol only checks that one is given.
 */
public enum Edition {
    PIC18F67K22
}
