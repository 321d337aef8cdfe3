package velox.bookmap;

/**
 * Names two configuration sections: minor settings and indicator configuration.
 */
public enum ConfigSection{	MINOR, INDICATORS_CONFIG }
