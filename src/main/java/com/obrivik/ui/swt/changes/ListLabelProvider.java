package com.obrivik.ui.swt.changes;

import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.util.ColorIconTools;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Shows one column (index 0) with the element's name and a colour swatch. Other columns and
 * elements that are not NamedElement get null.
 */
class ListLabelProvider implements ITableLabelProvider
{
	private final String fNameColumnProperty;
	
	private static class ImageInfo
	{
		Image			image;
		Color			color;
	}
	
	/**
	 * Icons are cached by colour, so elements with equal colours share one entry. The images
	 * belong to this provider and are released in dispose.
	 */
	private final HashMap<String, ImageInfo>		fColorIcons;
	
	public ListLabelProvider( String nameColumnProperty )
	{
		fNameColumnProperty = nameColumnProperty;
		fColorIcons = new HashMap<String, ImageInfo>();
	}
	
	public void removeListener( ILabelProviderListener listener )
	{
	}
	
	public boolean isLabelProperty( Object element, String property )
	{
		return fNameColumnProperty.equals( property );
	}
	
	public void dispose()
	{
		for( Map.Entry<String, ImageInfo> entry : fColorIcons.entrySet() )
		{
			entry.getValue().image.dispose();
		}
		fColorIcons.clear();
	}
	
	public void addListener( ILabelProviderListener listener )
	{
	}

	public Image getColumnImage( Object element, int columnIndex )
	{
		if( ! ( element instanceof NamedElement ) )
		{
			return null;
		}
		NamedElement namedElement = (NamedElement) element;

		switch( columnIndex )
		{
			case 0:
				return getUpdatedColorImage( namedElement );
			default:
				return null;
		}
	}
	
	public String getColumnText(Object element, int columnIndex) {
		if( ! ( element instanceof NamedElement ) )
		{
			return null;
		}
		NamedElement namedElement = (NamedElement) element;

		switch( columnIndex )
		{			
			case 0:
				return namedElement.getName();
			default:
				return null;
		}
	}
	
	private Image getUpdatedColorImage( NamedElement namedElement )
	{
		Color keyColor = namedElement.getColor();
		String name = keyColor.getRed() + "," + keyColor.getGreen() + "," + keyColor.getBlue();
		ImageInfo info = fColorIcons.get( name );
		if( info == null )
		{
			info = new ImageInfo();			
			fColorIcons.put( name, info );
		}
		
		Color newColor = namedElement.getColor();
		// A new entry has no colour yet, so its first icon is always created here. The previous
		// image is disposed before being replaced so that only one image per entry is held.
		if( newColor.equals( info.color ) == false )
		{
			info.color = newColor;
			if( info.image != null )
			{
				info.image.dispose();
			}
			info.image = ColorIconTools.generateIcon( null, 
					newColor.getRed(), newColor.getGreen(), newColor.getBlue() ).createImage();
		}
		return info.image;
	}

}
