/*
 * Interface for loading images into views from items of type T, with lifecycle controls.
 */
package com.br.syderix;

import android.widget.ImageView;

public interface PhotoLoader <T> {
	public void start();
	public void stop();
	public void pause();
	public void resume();
	public void schedule(ImageView iv, T data);
	public void unschedule(T data);
}
