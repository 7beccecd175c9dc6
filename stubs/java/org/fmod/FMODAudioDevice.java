/*
 * Stand-in for org.fmod.FMODAudioDevice of the FMOD Ex Android library, the audio device that
 * feeds FMOD's native mixer to the speaker. Here there is no audio device and the native stand-in
 * plays by the wall clock without producing sound, so start() and stop() do nothing.
 */
package org.fmod;

public class FMODAudioDevice {

	public FMODAudioDevice() {
	}

	public void start() {
	}

	public void stop() {
	}
}
