/*
 * Data holder with a validity flag, the address and a didYouMean string.
 */
package ata.apekit.resources;

public class EmailValidation {
    public boolean isValid;
    public String address;
    public String didYouMean;
}
