/*
 * Wraps a single render call on Main's starfieldView in a Runnable, so the same instance can be
 * handed on again for each frame.
 */
package app.installer.ui;

import com.lorbevel.software.easyapkinstaller.Main;

/**
 * Draws the next frame of Main's starfield; ParticleView.render posts it again while running.
 */
public class ParticleFrameTask implements Runnable {
	public final Main main;

	public ParticleFrameTask(Main main) {
		this.main = main;
	}

	@Override
	public void run() {
		main.starfieldView.render();
	}
}
