/*
 * Lists the Commons Math univariate interpolators available to the program. Each constant wraps
 * one interpolator instance, created once when the enum initialises, and keeps it together with
 * its class's canonical name.
 */
package velox.bookmap;

import org.apache.commons.math3.analysis.interpolation.AkimaSplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.DividedDifferenceInterpolator;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.LoessInterpolator;
import org.apache.commons.math3.analysis.interpolation.NevilleInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;

public enum InterpolatorType {

	AKIMA(new AkimaSplineInterpolator()),
	LINEAR(new LinearInterpolator()),
	NEVILLE(new NevilleInterpolator()),
	DIVIDED(new DividedDifferenceInterpolator()),
	LOESS(new LoessInterpolator()),
	SPLINE(new SplineInterpolator());

	private final UnivariateInterpolator interpolator;
	private final String implementationName;

	private InterpolatorType(UnivariateInterpolator interpolator) {
		this.interpolator = interpolator;
		// The name comes from the runtime class of the wrapped instance, not from the constant's
		// name.
		this.implementationName = interpolator.getClass().getCanonicalName();
	}
}
