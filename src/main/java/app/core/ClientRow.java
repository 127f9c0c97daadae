package app.core;

/**
 * A row that uses EquationVariable objects and takes over their changes.
 */
public interface ClientRow {

    // The variable's value is now fixed.
    void updateFromVariable(EquationSystem system, EquationVariable variable, boolean removeFromDefinition);

    // The row that used the variable is being removed.
    void updateFromRow(EquationSystem system, ClientRow row, boolean removeFromDefinition);
}
