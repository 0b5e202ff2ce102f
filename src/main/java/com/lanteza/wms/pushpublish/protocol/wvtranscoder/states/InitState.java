/*
 * Prepares the remote live stream before publishing. startState starts a timer that runs the
 * handler's touch task repeatedly. connect then creates the live stream, or updates an existing
 * one's aspect size, stores its info on the handler and starts a background thread. That thread
 * starts the stream if needed and polls until it leaves STARTING or times out; on STARTED it moves
 * the handler to ReadyState and calls connect on it, while timeouts, API errors and IO errors move
 * it to FailedState. endState cancels the timer and interrupts the thread.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder.states;

import com.lanteza.wms.pushpublish.protocol.rtpBuffered.StringDecoderRtpBuffered;
import com.lanteza.wms.pushpublish.protocol.video.PushPublishWowzaCdnHandlerStringDecoder;
import com.lanteza.wms.pushpublish.protocol.wvtranscoder.PushPublishWVTranscoderHandler;
import com.lanteza.wms.wowzavideo.api.WowzaVideoAuthException;
import com.lanteza.wms.wowzavideo.api.WowzaVideoStateChangeException;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.LiveStreamsRequestHandler;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStream;
import com.lanteza.wms.wowzavideo.api.wse.v2.livestreams.WowzaVideoLiveStreamState;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class InitState extends WVTranscoderHandlerState {

	/**
	 * Fetched from the handler on each connect call and handed to the polling thread.
	 */
	private LiveStreamsRequestHandler apiHandler;
	/**
	 * Each instance has its own Timer. A cancelled Timer rejects later schedule calls, so one
	 * InitState can run startState only once after endState.
	 */
	protected Timer timer = new Timer();
	/**
	 * Null until connect reaches the polling step, and cleared again by endState.
	 */
	private Thread pollingThread = null;

	public InitState(PushPublishWVTranscoderHandler handler) {
		super(handler);
	}

	public void startPollingThread(final LiveStreamsRequestHandler apiRequestHandler,
			final WowzaVideoLiveStream liveStream, final String liveStreamId) {
		try {
			// Starts the live stream if needed and waits until it leaves the STARTING state.
			pollingThread = new Thread() {
				@Override
				public void run() {
					try {
						// Reads the state first so that a stream already STARTED or STARTING is
						// not started again.
						WowzaVideoLiveStreamState state = apiRequestHandler.getLiveStreamState(liveStreamId);

						if (!WowzaVideoLiveStreamState.STARTED.equals(state)
								&& !WowzaVideoLiveStreamState.STARTING.equals(state)) {
							int labelSeed = StringDecoderRtpBuffered.concat();
							String label = StringDecoderRtpBuffered.concat(30 - 44,
									labelSeed * 4 % labelSeed != 0
											? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 107)
											: "");
							int prefixSeed = StringDecoderRtpBuffered.concat();
							String prefix = StringDecoderRtpBuffered.concat(50 - 20,
									prefixSeed * 4 % prefixSeed != 0
											? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 101)
											: "");
							int suffixSeed = StringDecoderRtpBuffered.concat();
							InitState.this.handler.logInfo(label,
									prefix + liveStreamId + StringDecoderRtpBuffered.concat(-16 - -35,
											suffixSeed * 5 % suffixSeed == 0 ? ""
													: PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 35)));

							// Uses the handler's id, which connect has set to this same id, and
							// polls from the state the start call returns.
							state = apiRequestHandler.startLiveStream(InitState.this.handler.getLiveStreamId());
						}

						// The clock starts after the start request, so the timeout covers only the
						// polling loop.
						long t0 = System.currentTimeMillis();
						// Each pass sleeps, re-reads the state, then checks elapsed time. With a
						// 2000 ms retry and a 10000 ms timeout the check trips after five or six
						// polls, and it throws even if that last poll returned STARTED.
						while (WowzaVideoLiveStreamState.STARTING.equals(state)) {
							Thread.sleep(InitState.this.handler.getPollingRetryTime());

							state = apiRequestHandler.getLiveStreamState(liveStreamId);

							if (System.currentTimeMillis() - t0 > InitState.this.handler.getPollingTimeoutLapse()) {
								int index = 834 / 170;
								int seed = StringDecoderRtpBuffered.concat();
								String encoded = seed * 5 % seed == 0
										? ""
										: PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 70);
								// This checked timeout is caught below, logged, and turned into
								// FailedState.
								throw new CreatingLiveStreamTimeoutException(
										StringDecoderRtpBuffered.concat(index, encoded));
							}
						}
						// Any state other than STARTED after the loop, including one returned
						// directly by the start call, becomes a 422 state-change error.
						if (WowzaVideoLiveStreamState.STARTED.equals(state)) {
							int labelSeed = StringDecoderRtpBuffered.concat();
							String label = StringDecoderRtpBuffered.concat(12 - -1,
									labelSeed * 3 % labelSeed != 0
											? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 29)
											: "");
							int messageSeed = StringDecoderRtpBuffered.concat();
							InitState.this.handler.logInfo(label,
									StringDecoderRtpBuffered.concat(18 - 21,
											messageSeed * 5 % messageSeed != 0
													? StringDecoderRtpBuffered.concat(102, "")
													: "") + liveStreamId);

							// Info is fetched again now that the stream is STARTED, replacing what
							// connect stored.
							WowzaVideoLiveStream liveStreamWSE = apiRequestHandler.getLiveStreamInfo(liveStreamId);
							InitState.this.handler.updateLiveStreamInfo(liveStreamWSE);

							// connect is then called on the handler's current state, so
							// ReadyState's own connect runs on this polling thread.
							InitState.this.handler.setState(new ReadyState(InitState.this.handler));

							InitState.this.handler.getState().connect();
						} else {
							int index = 706 / 196;
							int seed = StringDecoderRtpBuffered.concat();
							throw new WowzaVideoStateChangeException(422,
									StringDecoderRtpBuffered.concat(index,
											seed * 3 % seed != 0
													? StringDecoderRtpBuffered.concat(106, "")
													: "")
											+ state);
						}

					} catch (CreatingLiveStreamTimeoutException e) {
						int seed = StringDecoderRtpBuffered.concat();
						InitState.this.handler.logInfo(StringDecoderRtpBuffered.concat(18 + 32,
								seed * 4 % seed != 0
										? StringDecoderRtpBuffered.concat(62, "") : ""),
								e.getMessage());
						InitState.this.handler.setState(new FailedState(InitState.this.handler));
					} catch (WowzaVideoStateChangeException e) {
						// API state-change failures, including the 422 thrown above, are logged as
						// errors and move the handler to FailedState.
						int seed = StringDecoderRtpBuffered.concat();
						InitState.this.handler.logError(StringDecoderRtpBuffered.concat(13 * 11,
								seed * 5 % seed != 0
										? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 70)
										: ""), e.getMessage());
						InitState.this.handler.setState(new FailedState(InitState.this.handler));
					} catch (IOException e) {
						// IO failures from any API call in the thread also end in FailedState.
						int seed = StringDecoderRtpBuffered.concat();
						InitState.this.handler.logError(StringDecoderRtpBuffered.concat(-30 - -21,
								seed * 3 % seed != 0
										? PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 91)
										: ""), e.getMessage());
						InitState.this.handler.setState(new FailedState(InitState.this.handler));
					} catch (InterruptedException e) {
						// An interruption, which endState triggers, is only logged as a warning,
						// and no state change follows.
						int seed = StringDecoderRtpBuffered.concat();
						InitState.this.handler.logWarn(StringDecoderRtpBuffered.concat(47 * 49,
								seed * 5 % seed != 0
										? StringDecoderRtpBuffered.concat(76, "")
										: ""), e.getMessage());
					}
				}
			};
			// The thread starts at once, and connect returns without waiting for polling to
			// finish.
			pollingThread.start();
		} catch (InitStateException t) {
		}
	}

	@Override
	public void connect() {
		try {
			// Any exception in this method, from the API or thrown here, falls to the catch at the
			// end, which selects FailedState.
			this.apiHandler = this.handler.getLiveStreamsApiHandler();

			String liveStreamId = this.handler.getLiveStreamId();

			WowzaVideoLiveStream liveStream = null;
			// No id yet means no stream exists, so one is created from the entry name, region, two
			// computed options and the aspect size. Its id is stored on the handler so the polling
			// thread's start call can read it.
			if (liveStreamId == null) {
				String entryName = this.handler.getEntryName();
				String transcoderRegion = this.handler.getTranscoderRegion();
				int firstSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				String firstOption = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(
						firstSeed * 5 % firstSeed == 0 ? "" : StringDecoderRtpBuffered.concat(85, ""), 726 / 214);
				int secondSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				liveStream = this.apiHandler.createLiveStream(entryName, transcoderRegion, firstOption,
						PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(secondSeed * 2 % secondSeed == 0 ? ""
								: StringDecoderRtpBuffered.concat(9, ""), 36 - 9),
						this.handler.getAspectWidth(), this.handler.getAspectHeight());
				this.handler.setLiveStreamId(liveStream.getId());
				liveStreamId = liveStream.getId();
			} else {
				// For an existing id only the aspect size is updated, and liveStream stays null
				// when it is passed on.
				this.apiHandler.updateLiveStream(liveStreamId, this.handler.getAspectWidth(),
						this.handler.getAspectHeight());
			}
			// The id is null here only if a newly created stream returned no id, which raises a
			// 400 auth exception that the catch below handles.
			if (liveStreamId != null) {
				WowzaVideoLiveStream liveStreamWSE = this.apiHandler.getLiveStreamInfo(liveStreamId);
				this.handler.updateLiveStreamInfo(liveStreamWSE);

				this.startPollingThread(this.apiHandler, liveStream, liveStreamId);
			} else {
				int prefixSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				String prefix = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(prefixSeed * 2 % prefixSeed == 0
						? ""
						: PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 97), 267 / 81);
				String handlerLiveStreamId = this.handler.getLiveStreamId();
				int infixSeed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
				throw new WowzaVideoAuthException(400,
						prefix + handlerLiveStreamId
								+ PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(infixSeed * 5 % infixSeed == 0
										? ""
										: StringDecoderRtpBuffered.concat(68, ""), 1133 / 247)
								+ this.handler.getPlaybackUri());
			}
		} catch (Exception e) {
			// The error is logged and the handler moves to FailedState, and the polling thread is
			// never started.
			int seed = PushPublishWowzaCdnHandlerStringDecoder.copyValueOf();
			this.handler.logError(PushPublishWowzaCdnHandlerStringDecoder.copyValueOf(seed * 4 % seed == 0
					? ""
					: PushPublishWowzaCdnHandlerStringDecoder.copyValueOf("", 77), 39 * 61), e.getMessage());
			this.handler.setState(new FailedState(this.handler));
		}
	}

	@Override
	public void streamStop() {
		try {
			// A stream stop during setup moves the handler to StoppingState.
			this.handler.setState(new StoppingState(this.handler));
		} catch (InitStateException t) {
		}
	}

	@Override
	public void endState() {
		// Cancelling stops any further touch runs before the polling thread is interrupted.
		timer.cancel();
		if (pollingThread != null) {
			// The interrupt wakes the thread from its sleep, and the thread reports it through its
			// InterruptedException branch.
			pollingThread.interrupt();
			pollingThread = null;
		}
	}

	@Override
	public void disconnect() {
		try {
			// Disconnect takes the same path as a stream stop, moving the handler to
			// StoppingState.
			this.handler.setState(new StoppingState(this.handler));
		} catch (InitStateException t) {
		}
	}

	@Override
	public int getConnectedState() {
		// Always 2 while in this state, however far polling has got.
		return 2;
	}

	@Override
	public void startState() {
		try {
			long touchFreq = this.handler.getAppInstanceTouchFreq();
			TimerTask appInstanceHandler = this.handler.touchInstance();
			// The touch task runs immediately with delay 0 and then every touchFreq ms until
			// endState. Timer.schedule rejects a period of zero or less, so touchFreq must be
			// positive.
			timer.schedule(appInstanceHandler, 0L, touchFreq);
		} catch (InitStateException t) {
		}
	}
}
