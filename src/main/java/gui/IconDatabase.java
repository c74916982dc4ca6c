package gui;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class IconDatabase {

	/* we could e.g. dispose the unused icons if we run out of memory
	 * but for now, we won't be needing it	
	 */
	
	protected static final String palette_filepath = "data/gui/icons.png";
	
	/**
	 * Icon positions are grid cells. The pixel origin is cell x * 20 and y * 28, and 20x20 pixels
	 * are cut out, so "tazup" at (21, 10) starts at (420, 280).
	 */
	protected static final int
		palette_offset_x = 20, palette_offset_y = 28,
		icon_width = 20, icon_height = 20;
	
	protected BufferedImage palette; /* contains the palette image */
	protected HashMap<String, Point> icon_position; /* identifiers that give their location in palette */
	
	protected HashMap<String, Image> icon_cache;
	
	protected IconDatabase() {
		
		/* load the palette image */
		
		try { palette = ImageIO.read(new File(palette_filepath)); }
		catch (IOException e) { e.printStackTrace(); }
		
		/* initialize the icon position HashMap */
		
		icon_position = new HashMap<String, Point>();
		icon_cache = new HashMap<String, Image>();
		
		icon_position.put("tazup", new Point(21, 10));
		
		icon_position.put("exit", new Point(5, 3));
		icon_position.put("open", new Point(2, 2));
		
		icon_position.put("a", new Point(8, 15));
		icon_position.put("b", new Point(13, 11));
		icon_position.put("c", new Point(18, 4));
		icon_position.put("d", new Point(1, 18));
		icon_position.put("e", new Point(0, 19));
		
		icon_position.put("aa", new Point(9, 15));
		icon_position.put("ab", new Point(14, 11));
		icon_position.put("ac", new Point(19, 4));
		icon_position.put("ad", new Point(2, 18));
		icon_position.put("ae", new Point(1, 19));
	}
	
	public static IconDatabase getInstance() {
		if (_instance == null)
			_instance = new IconDatabase();
		return _instance;
	}
	private static IconDatabase _instance = null;
	
	/**
	 * Returns null for unknown identifiers, and a blank icon when the palette could not be read.
	 * Each icon cut out of the palette is cached, so later calls return the same Image.
	 */
	public Image getIcon(String identifier) {
		
		/* check, if such identifier exists */
		
		if (! icon_position.containsKey(identifier))
			return null;
		
		/* check, if we have already cached this image */
		
		if (icon_cache.containsKey(identifier))
			return icon_cache.get(identifier);
		
		/* without a palette (not found or unreadable), the icon is blank */
		
		if (palette == null)
			return new BufferedImage(icon_width, icon_height, BufferedImage.TYPE_INT_ARGB);
		
		/* load the current image to memory */
		
		Point pos = icon_position.get(identifier);
		
		// getSubimage throws a RasterFormatException if the cell lies outside the palette.
		BufferedImage img = palette.getSubimage(pos.x * palette_offset_x,
												pos.y * palette_offset_y,
												icon_width, icon_height);
		
		icon_cache.put(identifier, img);
		return img;
	}
}
