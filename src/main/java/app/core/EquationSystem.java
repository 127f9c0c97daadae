package app.core;

/**
 * The system whose variables and rows are updated together; it is handed through to each ClientRow.
 */
public class EquationSystem {
}
