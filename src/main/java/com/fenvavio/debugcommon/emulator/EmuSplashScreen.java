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

public class EmuSplashScreen {
	String img;
	Shell splash;
	ProgressBar bar = null;
	int segments, progress, segCount = 0;
	Image image;
	
	/**
	 * Create a splash screen object
	 * 
	 * @param imagepath - path to rectangular image for splash screen
	 * @param progressSegments - number of segments of progress being displayed. use progress(0) at start of each
	 * @param progressPerSegment - number of progress units per segment - incremental distance between progress() calls
	 */
	public EmuSplashScreen(String imagepath, int progressSegments, int progressPerSegment) {
		img = imagepath;
		segments = progressSegments;
		progress = progressPerSegment;
	}
	
	/**
	 * Close splash screen
	 */
	public void close() {
		splash.close();
		image.dispose();
	}
	
	private void drawText(Point position, String text) {
		GC gc = new GC(image);
		FontData fontData[];
		fontData = gc.getFont().getFontData();
		for(int i=0; i<fontData.length; i++) {
			fontData[i].setHeight(18);
			fontData[i].setStyle(SWT.BOLD);
		}
		Font font = new Font(gc.getDevice(), fontData);
		gc.setFont(font);
		gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_GRAY));
		Point textSize = gc.textExtent(text);
		gc.drawText(text, position.x, position.y - textSize.y, true);
		font.dispose();
		gc.dispose();
	}
	
	private void drawText(String text) {
		Rectangle bounds = image.getBounds();
		drawText(new Point(1, bounds.height), text);
	}
	
	/**
	 * Display splash screen
	 * 
	 * @param message Text to display at the bottom of the splash screen image
	 * @param displayProgress - show or hide progress bar
	 */
	public void open(String message, boolean displayProgress) {
		Display display = Reporter.getShell().getDisplay();
		splash = new Shell(SWT.ON_TOP);
		Color color = display.getSystemColor(SWT.COLOR_WHITE);
		splash.setBackground(color);
		
		image = Activator.getDefault().getImage(img);
		if(image==null||image.isDisposed()) {
			image = new Image(display, 100, 100);
		} else {
			// a copy, as the text is drawn on it and close disposes it
			image = new Image(display, image, SWT.IMAGE_COPY);
		}
		image.setBackground(color);
		
		drawText(message);
		
		splash.setBackgroundImage(image);
		
		if(displayProgress) {
			bar = new ProgressBar(splash, SWT.SMOOTH);
			bar.setMaximum(segments * progress);
		}
		
		FormLayout layout = new FormLayout();
		splash.setLayout(layout);
		
		if(bar!=null) {
			FormData progressData = new FormData();
			progressData.left = new FormAttachment(0, 5);
			progressData.right = new FormAttachment(100, -50);
			progressData.bottom = new FormAttachment(100, -5);
			bar.setLayoutData(progressData);
		}
		
		splash.pack();
		Rectangle logoBounds = image.getBounds();
		Rectangle screenBounds = display.getBounds();
		int locX = (screenBounds.width - logoBounds.width)/2;
		int locY = (screenBounds.height - logoBounds.height)/2;
		splash.setLocation(locX, locY);
		splash.setSize(image.getBounds().width, image.getBounds().height);
		splash.open();
	}
	
	/**
	 * Update progress on splash screen
	 * 
	 * @param newProgress Set current progress
	 */
	public void progress(int newProgress) {
		if(bar!=null)
			bar.setSelection(segCount*progress + newProgress);
	}
	
	public void segmentDone() {
		if(bar!=null) {
			segCount++;
			bar.setSelection(segCount*progress);
		}
	}
}
