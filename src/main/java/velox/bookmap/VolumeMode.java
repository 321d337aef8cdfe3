/*
 * Three package-private volume modes, each returning a fixed, distinct long code: NORMAL 0, AD 1,
 * VAR 2.
 */
package velox.bookmap;

enum VolumeMode {

    NORMAL {
		@Override
		long getCode() { return 0; }
	},
    
    AD {
		@Override
		long getCode() { return 1; }
	},
    
    VAR {
		@Override
		long getCode() { return 2; }
	}

    ;
    
    /**
     * Abstract, so any new constant has to implement getCode in its own body.
     */
    abstract long getCode();

    
}
