/*
 * Lets a component ask its host which tool is currently selected.
 */
package calsalia.kreved.skrwt.skrwt;

public interface ToolHost {
  Tool getCurrentTool();
}
