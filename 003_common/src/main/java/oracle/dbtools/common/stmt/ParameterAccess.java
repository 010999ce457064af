package oracle.dbtools.common.stmt;

/**
 * Which way a statement parameter passes its value.
 */
public enum ParameterAccess {
    IN, OUT, IN_OUT
}
