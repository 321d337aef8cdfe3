/*
 * Native-backed layer that keeps Java bookkeeping for screen-space canvas shapes, of which only
 * CanvasIcon is accepted. Each icon's PreparedImage is resolved to a native image id first by
 * PreparedImage key, then by pixel-array hash with an equality check. acquireImage and
 * releaseImage keep two counters, uses per PreparedImage object and uses per native id, and only
 * the per-id count decides when the native image goes. Shape calls register, replace or remove a
 * shape natively, point it at an image id and send its two corners as composite coordinates.
 */
package velox.opengl.painter.layers;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasShape;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeCoordinateBase;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.PreparedImage;
import velox.bookmap.CanvasManager;
import velox.bookmap.TimerFactory;

/**
 * Layer that draws screen space canvases. Images with identical content share one native image,
 * which is reference counted.
 *
 */
public class CanvasLayer extends AbstractLayer implements CanvasManager {

	/**
	 * Last issued native image id; ids start at 1 because it is pre-incremented, and clearCanvases
	 * does not reset it, so ids stay unique across clears.
	 */
	private long lastImageId;
	
	/**
	 * Native image id of each acquired PreparedImage; several objects with equal pixels can share
	 * one id.
	 */
	private Map<PreparedImage, Long> imageIds = new HashMap<>();
	
	/**
	 * Acquisitions per native image id, summed over every PreparedImage sharing it; reaching zero
	 * removes the native image.
	 */
	private Map<Long, Integer> imageUsesById = new HashMap<>();
	
	/**
	 * Uses per PreparedImage object. When this drops to zero, the object leaves imageIds, unless it
	 * is the imagesByHash entry for its content; then it leaves when the native image is removed.
	 */
	private Map<PreparedImage, Integer> imageUses = new HashMap<>();
	
	/**
	 * Arrays.hashCode of the OpenGL pixel array to the PreparedImage that first created each
	 * native image; one bucket can hold colliding images, told apart with Arrays.equals.
	 */
	private MultiValuedMap<Integer, PreparedImage> imagesByHash = new ArrayListValuedHashMap<>(); 
	
	/**
	 * Shape currently set under each shape id; keyed by shape id alone, so one id used on two
	 * canvases counts as a duplicate.
	 */
	private Map<Long, CanvasShape> shapesById = new HashMap<>();
	
	private static native void initFieldId();
	
	static {
		initFieldId();
	}
	
	protected CanvasLayer(int windowX, int windowY, int windowWidth, int windowHeight) {
		this.construct(windowX, windowY, windowWidth, windowHeight);
	}
	
	public CanvasLayer() {
		this(0, 0, 1, 1);
	}
	
	@Override
	public void clearCanvases() {
		imageIds.clear();
		imageUsesById.clear();
		imageUses.clear();
		imagesByHash.clear();
		shapesById.clear();
		clearNative();
	}

	@Override
	public void setCanvasShape(long canvasId, CanvasShape shape) {
		TimerFactory.checkEdt();
		long shapeId = shape.getUniqueId();
		
		if(shape instanceof CanvasIcon) {
			CanvasIcon icon = (CanvasIcon) shape;
			
			int type = 0;
			
			// The image is acquired before the native shape exists, so the id given to
			// setShapeImage already names an uploaded native image.
			long imageId = acquireImage(icon.getImage());
			
			addShapeNative(canvasId, shapeId, type);
			setShapeImage(canvasId, shapeId, imageId);
			
			CompositeHorizontalCoordinate compositeX1 = icon.getX1().compose();
			CompositeHorizontalCoordinate compositeX2 = icon.getX2().compose();
			
			CompositeVerticalCoordinate compositeY1 = icon.getY1().compose();
			CompositeVerticalCoordinate compositeY2 = icon.getY2().compose();
			
			// Corners go as X1/Y1 then X2/Y2, each as base code, pixel offset, and time for x or
			// data value for y.
			setShapeCoordinates(
					canvasId, shapeId, 
					baseToCode(compositeX1.base), compositeX1.pixelsX, compositeX1.timeX,
					baseToCode(compositeY1.base), compositeY1.pixelsY, compositeY1.dataY,
					baseToCode(compositeX2.base), compositeX2.pixelsX, compositeX2.timeX,
					baseToCode(compositeY2.base), compositeY2.pixelsY, compositeY2.dataY);
			
			if(shapesById.put(shapeId, shape) != null) {
				throw new RuntimeException("Shape ID duplicate");
			}
		} else {
			throw new IllegalArgumentException("Unsupported shape type " + shape.getClass());
		}
	}
	
	@Override
	public void linkCanvas(long canvasId, long shapeId) {
		// An id that was never set yields null here, which fails the instanceof test and ends in
		// the exception branch.
		CanvasShape shape = shapesById.remove(shapeId);
		
		if(shape instanceof CanvasIcon) {
			PreparedImage image = ((CanvasIcon)shape).getImage();
			
			removeShapeNative(canvasId, shapeId);
			releaseImage(image);
			
		} else {
			throw new IllegalArgumentException("Unsupported shape type " + shape.getClass());
		}
	}

	@Override
	public void setCanvasShapes(Long shapeId, CanvasShape oldShape, CanvasShape newShape) {
		// The shape id comes from the new shape; the shapeId parameter is passed in the canvas-id
		// position of the native calls below.
		long trueShapeId = newShape.getUniqueId();
		
		if(oldShape.getUniqueId() != trueShapeId) {
			throw new IllegalArgumentException("Replaced shade must have same id: oldId=" + oldShape.getUniqueId() + " newId=" + trueShapeId);
		}
		
		if(oldShape instanceof CanvasIcon && newShape instanceof CanvasIcon) {
			CanvasIcon oldIcon = (CanvasIcon) oldShape;
			CanvasIcon newIcon = (CanvasIcon) newShape;
			
			PreparedImage oldImage = oldIcon.getImage();
			PreparedImage newImage = newIcon.getImage();
			
			if(oldImage.getReadOnlyImage() != newImage.getReadOnlyImage()) {
				// Image changed (compared by reference only); release the old one and acquire the new one
				long oldPreparedImageId = releaseImage(oldImage);
				// Acquire must follow release: if the old image held the last use of its id,
				// release removes that native image and acquire uploads the content again under a
				// new id.
				long newPreparedImageId = acquireImage(newImage);
				
				// Ids match when the new image resolves to the same native image. Example: equal
				// pixels, id 3 with 2 uses; release leaves 1, acquire finds id 3 by content and
				// restores 2, so nothing is resent. With only 1 use, id 3 is removed and a new id
				// 4 is sent.
				if(oldPreparedImageId != newPreparedImageId) {
					setShapeImage(shapeId, trueShapeId, newPreparedImageId);
				}
			} else {
				// Old and new prepared image are the same; nothing to replace
			}
			
			
			CompositeHorizontalCoordinate compositeX1 = newIcon.getX1().compose();
			CompositeHorizontalCoordinate compositeX2 = newIcon.getX2().compose();
			
			CompositeVerticalCoordinate compositeY1 = newIcon.getY1().compose();
			CompositeVerticalCoordinate compositeY2 = newIcon.getY2().compose();
			
			setShapeCoordinates(
					shapeId, trueShapeId,
					baseToCode(compositeX1.base), compositeX1.pixelsX, compositeX1.timeX,
					baseToCode(compositeY1.base), compositeY1.pixelsY, compositeY1.dataY,
					baseToCode(compositeX2.base), compositeX2.pixelsX, compositeX2.timeX,
					baseToCode(compositeY2.base), compositeY2.pixelsY, compositeY2.dataY);
			
			shapesById.put(trueShapeId, newShape);
		} else {
			throw new IllegalArgumentException("Unsupported shape types " + oldShape.getClass() + " -> " + newShape.getClass());
		}
	}
	
	private long acquireImage(PreparedImage newImage) {
		Long imageId = imageIds.get(newImage);
		
		if(imageId == null) {
			int[] image = newImage.getReadOnlyOpenglRepresentation();
			int hash = Arrays.hashCode(image);
			for(PreparedImage otherImage : imagesByHash.get(hash)) { // Go through other same-hash hash images (to resolve conflicts)
				int[] otherPixels = otherImage.getReadOnlyOpenglRepresentation();
				if(Arrays.equals(otherPixels, image)) {
					imageId = imageIds.get(otherImage);
					break;
				}
			}
			
			// No equal content found: issue a new id, make this object the bucket entry for it and
			// upload the pixels with the read-only image's width and height.
			if(imageId == null) {
				imageId = ++lastImageId;
				imagesByHash.put(hash, newImage);
				addImage(imageId, newImage.getReadOnlyImage().getWidth(), newImage.getReadOnlyImage().getHeight(), image);
			}
			
			imageIds.put(newImage, imageId);
		}
		
		
		// Both counters rise on every call, repeats of the same object included. Example:
		// acquiring A gives id 1, A:1 and id 1:1; acquiring B with equal pixels reuses id 1,
		// giving B:1 and id 1:2.
		imageUses.put(newImage, imageUses.getOrDefault(newImage, 0) + 1);
		imageUsesById.put(imageId, imageUsesById.getOrDefault(imageId, 0) + 1);
		
		return imageId;
	}
	
	/**
	 * @return Id of old image
	 */
	private long releaseImage(PreparedImage oldImage) {
		long oldImageId = imageIds.get(oldImage);
		
		// compute returning null drops the key at zero; the object then leaves imageIds unless it
		// is the bucket entry, which must stay findable for content lookups.
		if(imageUses.compute(oldImage, (k, v) -> {
			return v == 1 ? null : v - 1; 
		}) == null && !imagesByHash.containsMapping(Arrays.hashCode(oldImage.getReadOnlyOpenglRepresentation()), oldImage)) {
			imageIds.remove(oldImage);
		}
		
		// When the id's last use goes, the native image is removed and equal-pixel bucket entries
		// leave both maps. Example: A (bucket entry) and B share id 1; releasing B drops only B;
		// releasing A then removes native image 1 and A.
		if(imageUsesById.compute(oldImageId, (k, v) -> {
			return v == 1 ? null : v - 1; 
		}) == null) {
			removeImage(oldImageId);
			
			int[] image = oldImage.getReadOnlyOpenglRepresentation();
			int hash = Arrays.hashCode(image);
			
			Collection<PreparedImage> mapped = imagesByHash.get(hash);
			int previousSize = mapped.size();
			mapped.removeIf((other) -> {
				int[] otherPixels = other.getReadOnlyOpenglRepresentation();
				if(Arrays.equals(otherPixels, image)) {
					imageIds.remove(other);
					return true;
				}
				return false;
			});
			
			if(mapped.size()!=previousSize - 1) {
				throw new RuntimeException("Failed to remove mapping " + oldImage +" " + hash);
			}
		}
		
		return oldImageId;
	}
	
	/**
	 * Maps a coordinate base to the int code the native coordinate call takes: DATA_ZERO is 0,
	 * PIXEL_ZERO is 1, and any other base throws.
	 */
	private static int baseToCode(CompositeCoordinateBase base) {
		switch(base) {
		case DATA_ZERO:
			return 0;
		case PIXEL_ZERO:
			return 1;
		default:
			throw new IllegalArgumentException("Unknown base " + base);
		}
	}
	
	private native void construct(int windowX, int windowY, int windowWidth, int windowHeight);
	
	public native void clearNative();

	@Override
	public native void createCanvas(long canvasId);

	@Override
	public native void removeCanvas(long canvasId);
	
	@Override
    public native void configure(long canvasId, long width, double multiplier, int flip, int yOffset, long interval, long frameWidth, int xOffset);

    @Override
    public native void setCavasOffsets(long canvasId, long xOffset, int canvasYOffest, double exchangeLoBoundary, int scrollingYOffset);

	private native void addImage(long imageId, int witdth, int height, int[] image);
	
	private native void removeImage(long imageId);
	
	private native void setShapeImage(long canvasId, long shapeId, long imageId);
	
	private native void addShapeNative(long canvasId, long shapeId, int shapeType);
	
	private native void removeShapeNative(long canvasId, long shapeId);
	
	private native void setShapeCoordinates(
			long canvasId, long shapeId, 
    		int xBase0, int xPixels0, long xTime0,
			int yBase0, int yPixels0, double yData0,
			int xBase1, int xPixels1, long xTime1,
			int yBase1, int yPixels1, double yData1
    		);

}
