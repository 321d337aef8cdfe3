/*
 * Three connection kinds, DEFAULT, TT and CQG, with no data or behaviour of their own.
 */
package velox.bookmap;

public enum ConnectionType {

	  DEFAULT, TT, CQG;

}
