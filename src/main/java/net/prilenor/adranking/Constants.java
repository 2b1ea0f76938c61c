/*
 * Declares an empty class with no fields or methods.
 */
package net.prilenor.adranking;

public class Constants {

}
