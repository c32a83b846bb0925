/*
 * Lets a caller ask which Tool is currently active.
 */
package calsalia.kreved.skrwt.skrwt;

public interface IToolProvider {
    Tool getCurrentTool();
}
