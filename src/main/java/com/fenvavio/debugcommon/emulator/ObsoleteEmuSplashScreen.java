/*
 * Draws a caption onto an image and shows it in an on-top window centred on the display, with an
 * optional progress bar split into equal segments. open must run first, because close, progress
 * and segmentDone use the shell, image and bar it creates; close also disposes the image.
 */
package com.fenvavio.debugcommon.emulator;

import com.fenvavio.debugcommon.Activator;
import com.fenvavio.utils.general.Reporter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Splash screen shown while discovering EMU connection info.
 */
public class ObsoleteEmuSplashScreen {
		
	String img;
	Shell splash;
	Image image;
	ProgressBar bar=null;
	int segments;
	int progress;
	int segCount=0;
	
	public ObsoleteEmuSplashScreen(String img, int segments, int progress) {
		this.img = img;
		this.segments = segments;
		this.progress = progress;
	}
	
	public void close() {
		splash.close();
		image.dispose();
	}

	/**
	 * Draws 18-point bold gray text with its bottom edge at loc.y: on an image 300 pixels high
	 * with text 25 pixels tall, drawing starts at y 275. The temporary font and GC are disposed on
	 * every call.
	 */
	private void drawText(Point loc, String text) {
		GC gc = new GC(image); 
		FontData[] fontData = gc.getFont().getFontData();
		for (FontData element : fontData) {
		    element.setHeight(18);
		    element.setStyle(SWT.BOLD);
		}		
		Font newfont = new Font(gc.getDevice(), fontData);
		gc.setFont(newfont);
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
		Point extent = gc.textExtent(text);
		gc.drawText(text, loc.x, loc.y - extent.y, true);	
		newfont.dispose();
		gc.dispose();
	}

	private void drawText(String text) {
		Rectangle size = image.getBounds();
		drawText(new Point(1, size.height), text);
	}
	
	public void open(String text, boolean showBar) {
		Display display = Reporter.getDisplay();
		splash = new Shell(SWT.ON_TOP);
		Color white = display.getSystemColor(SWT.COLOR_WHITE);
		splash.setBackground(white);
		image = Activator.getDefault().getImage(img);
		// A missing or disposed image is replaced by a blank 100 by 100 image, so drawing and
		// sizing still work.
		if ((image == null) 
			|| image.isDisposed())
		{
			// fall back to a blank image
			image = new Image(display, 100, 100);			
		}
		else {
			// a copy, as the text is drawn on it and close disposes it
			image = new Image(display, image, SWT.IMAGE_COPY);
		}
		image.setBackground(white);
		drawText(text); 
		splash.setBackgroundImage(image);
		
		if (showBar) {
			bar = new ProgressBar(splash, SWT.SMOOTH);
			// The maximum is segments times units per segment, so 4 segments of 25 give 100.
			bar.setMaximum((segments * progress));
		}
		
		FormLayout layout = new FormLayout( );
		splash.setLayout(layout);

		if (bar != null) {			
			FormData  progressData = new FormData( );
			progressData.left = new FormAttachment(0, 5);
			progressData.right = new FormAttachment(100, -50);
			progressData.bottom = new FormAttachment(100, -5);
			bar.setLayoutData(progressData);						
		}
				
		splash.pack();
		
		Rectangle splashRect = image.getBounds();
		Rectangle displayRect = display.getBounds();
		// Centring uses the image size: a 400-pixel-wide image on a 1920-pixel display sits at x
		// 760. The size set below replaces what pack computed.
		int x = (displayRect.width - splashRect.width) / 2;
		int y = (displayRect.height - splashRect.height) / 2;		
		splash.setLocation(x, y);
		splash.setSize(image.getBounds().width, image.getBounds().height);
		
		splash.open();
	}
	
	public void progress(int progress) {		
		if (bar != null) {
			// Progress is relative to the current segment: with 25 units per segment, after two
			// finished segments progress(10) puts the bar at 60.
			bar.setSelection((segCount * this.progress) + progress);
		}
	}
	
	public void segmentDone() {
		if (bar != null) {
			segCount++;			
			bar.setSelection(segCount * progress);
		}
	}
	
}
