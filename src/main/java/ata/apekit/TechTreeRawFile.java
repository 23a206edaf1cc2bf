/*
 * Holds the bundled asset's version and its tech tree JSON as a string.
 */
package ata.apekit;

public class TechTreeRawFile {
  public int version;
  public String techTreeString;
}
