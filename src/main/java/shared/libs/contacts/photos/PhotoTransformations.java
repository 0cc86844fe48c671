/*
 * Parses the transformation cookie step by step and forwards each crop or rotate to the
 * ImageScaler in cookie order.
 */
package shared.libs.contacts.photos;

import org.dmfs.carddav.photosync.ImageScaler;


/**
 * Applies the transformation a photo row records in data_sync4: steps separated by ';', each "crop=left,top,width,height" or
 * "rotate=degrees" (clockwise), applied in their order. Other steps are ignored; a
 * malformed number throws NumberFormatException.
 */
public final class PhotoTransformations
{
	private PhotoTransformations()
	{
	}


	public static void apply(ImageScaler scaler, String cookie)
	{
		if (cookie == null)
		{
			return;
		}
		for (String step : cookie.split(";"))
		{
			// Spaces around '=' and ',' are dropped, so "crop = 10, 20,100,100" gives five parts;
			// String.split drops trailing empty parts, so "crop=1,2,3," has only four and is
			// ignored.
			String[] parts = step.trim().split("\\s*[=,]\\s*");
			boolean crop = "crop".equals(parts[0]) && parts.length == 5;
			if (crop || "rotate".equals(parts[0]) && parts.length == 2)
			{
				int[] n = new int[parts.length];
				// Index 0 is the step name, so n[i] lines up with parts[i].
				for (int i = 1; i < n.length; ++i)
				{
					n[i] = Integer.parseInt(parts[i]);
				}
				if (crop)
				{
					scaler.crop(n[1], n[2], n[3], n[4]);
				}
				else
				{
					scaler.rotate(n[1]);
				}
			}
		}
	}
}
