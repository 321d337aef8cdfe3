package velox.bookmap;

import javax.swing.JSlider;
import javax.swing.plaf.synth.SynthSliderUI;

import velox.api.layer1.common.Log;

/**
 * Synth slider UI that catches a NullPointerException thrown while placing the thumb and logs a
 * warning instead of letting it propagate.
 */
@SuppressWarnings("serial")
public class SafeSliderUI extends SynthSliderUI{
	public SafeSliderUI(JSlider slider) {
		super(slider);
	}
	
	@Override
	protected void calculateThumbLocation(){
		try{
			super.calculateThumbLocation();
		}catch(NullPointerException ex){
			Log.warn("SynthSliderUI: NullPointerException caught and ignored for slider (multiple monitors?)");
		}
	}
}
