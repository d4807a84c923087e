package com.ibm.contest.shared.controlledprocess;

import com.ibm.contest.shared.ThreadUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a started process with optional total and inter-output time limits and collects its stdout
 * and stderr; -1 means no limit.
 */
class ControlledProcess {
	// exit code of process is unusable if timeouted is true.
	private final Process proc;
	private boolean done = false;
	private boolean timeouted = false;
	private final Object LOCK = new Object(); // must hold for write
	private final Logger logger;
	private final long maxDelayBetweenOutputs;
	private final long maxExecutionTime;
	private Terminator curDelayTerminator;

	ControlledProcess(Process proc, long maxDelayBetweenOutputs,
			long maxExecutionTime, final String input, Logger logger) throws IOException {
		// will feed the standard input (if 'input' is not null)
		this.proc = proc;
		this.maxDelayBetweenOutputs = maxDelayBetweenOutputs;
		this.maxExecutionTime = maxExecutionTime;
		this.logger = logger;
		logParameters();
		if (input != null) {
			// Written from its own thread so the process can produce output while its input is fed.
			new Thread() {
				@Override
				public void run() {
					try {
						feedInput(input);
					} catch (IOException e) {
						logger.log(Level.WARNING, "failed to feed the process with input", e);
					}
				}
			}.start();
		}
	}

	private void logParameters() {
		logTimeLimit(maxExecutionTime, "total execution time limit");
		logTimeLimit(maxDelayBetweenOutputs, "maximal delay between outputs");
	}
	
	private void logTimeLimit(long limit, String description) {
		logger.fine(limit == -1L ? "no " + description : description + ": " + limit);
	}

	private void feedInput(String input) throws IOException {
		// Closing the stream gives the process end-of-input after the text; the bytes use the
		// platform default charset.
		OutputStream os = new BufferedOutputStream(proc.getOutputStream());
		try {
			os.write(input.getBytes());
			os.flush();
		} finally {
			os.close();
		}
		logger.fine("fed the process with input: " + input);
	}

	/**
	 * Fired by the timer when a limit expires: marks the run as timed out, kills the process and
	 * then ends the readers.
	 */
	private class Terminator extends TimerTask {
		@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UW_UNCOND_WAIT", "WA_NOT_IN_LOOP" }, justification = "knowingly problematic, see comment at wait")
		@Override
		public void run() {
			synchronized (LOCK) {
				timeouted = true;
				// readers of proc should never assume proc is OK if
				// timeouted == true
				// (even if exitCode() returns 0, it's not really OK).
				proc.destroy();
				// KNOWN PROBLEM: the wait below temporarily releases LOCK,
				// so a thread waiting on LOCK may run before done is set,
				// although it might assume the following lines are atomic.
				try {
					LOCK.wait(100);
				} catch (InterruptedException e) {
					throw new AssertionError();
				}
				done = true;
			}
		}
	};

	private final Object delayLock = new Object();

	private class InputStream2buffer extends Thread {
		final static int BUFFER_SIZE = 100;
		private final ReadableByteChannel input;
		private final Charset charset;
		private InputStream is;
		private final StringBuilder buffer = new StringBuilder();
		private final Timer timeoutTimer;

		InputStream2buffer(InputStream in, Timer timeoutTimer) {
			this.is = in;
			// Decodes with the platform default charset, the one InputStreamReader picks.
			this.charset = Charset.forName(
					new InputStreamReader(in).getEncoding());
			this.input = Channels.newChannel(in);
			this.timeoutTimer = timeoutTimer;
		}

		@Override
		public void run() {
			try {
				// The delay terminator is only scheduled after the first chunk of output, so the
				// wait before any output is not limited by it.
				ByteBuffer bb = ByteBuffer.allocate(BUFFER_SIZE); // needs to be big
											// enough for
											// at least one character
				CharsetDecoder decoder = charset.newDecoder()
						.onMalformedInput(CodingErrorAction.REPLACE)
						.onUnmappableCharacter(CodingErrorAction.REPLACE);
				CharBuffer cb = CharBuffer.allocate(
						(int) Math.ceil(BUFFER_SIZE * decoder.maxCharsPerByte()));
				synchronized (delayLock) {
					if (maxDelayBetweenOutputs != -1L && curDelayTerminator == null)
						curDelayTerminator = new Terminator();
				}

				while (true) {
					// Polls available() instead of blocking in read, so the thread can notice done
					// and exit.
					if (is.available() > 0) {
						int bytes = input.read(bb);

						if (bytes == -1) { // seems that bytes == -1 no matter how many times we'll read
							bb.flip();
							buffer.append(charset.decode(bb));
							input.close();
							return;
						}

						if (maxDelayBetweenOutputs != -1L) {
							synchronized (delayLock) {
								// Each chunk restarts the delay countdown: the pending terminator
								// is cancelled and a new one scheduled.
								curDelayTerminator.cancel();
								curDelayTerminator = new Terminator();
								timeoutTimer.schedule(curDelayTerminator,
										maxDelayBetweenOutputs);
							}
						}

						bb.flip();
						decoder.decode(bb, cb, false);
						bb.compact();
						cb.flip();
						buffer.append(cb);
						cb.clear();
					} else {
						// nothing to read right now: stop once the process
						// is done, otherwise poll again shortly
						synchronized (LOCK) {
							// Exits only when nothing is pending and done is set, so output
							// already buffered is drained first.
							if (done) {
								bb.flip();
								buffer.append(charset.decode(bb));
								return;
							}
						}
						ThreadUtils.uninterruptibleSleep(10);
					}
				}
			} catch (IOException e) {
				// IOExceptions are expected only once a Terminator has destroyed the process.
				assert timeouted;
				logger.log(Level.FINE, "exception taken after timeout (probably OK):", e);
			}
		}

		String getContent() {
			// Only valid after the thread has ended; run() joins both readers before calling this.
			assert getState() == Thread.State.TERMINATED;
			return buffer.toString();
		}
	}

	ProcessEndData run() {
		logger.fine("starting running at " + new Date());
		long startTime = System.currentTimeMillis();
		// Invoke a thread to read output
		InputStream outStr = proc.getInputStream();
		InputStream errStr = proc.getErrorStream();

		Timer timeoutTimer = new Timer();
		InputStream2buffer outReader = new InputStream2buffer(outStr, timeoutTimer);
		InputStream2buffer errReader = new InputStream2buffer(errStr, timeoutTimer);
		
		if (maxExecutionTime != -1L)
			timeoutTimer.schedule(new Terminator(), maxExecutionTime);

		boolean timeouted;

		outReader.start();
		errReader.start();
		try {
			proc.waitFor();
		} catch (InterruptedException e) {
			logger.warning("ControlledProcess.run() interrupted - results may be partial");
			proc.destroy();
			while (true) {
				try {
					proc.waitFor();
					break;
				} catch (InterruptedException e2) {
					// retry until the process has ended
				}
			}
		}
		long runtime = System.currentTimeMillis() - startTime;

		// KNOWN PROBLEM:
		// giving the readers a moment before marking done is a hack
		// that might not suffice at times of high load.
		ThreadUtils.uninterruptibleSleep(100);
		synchronized (LOCK) {
			done = true;
			// Copied under LOCK so the result uses one consistent value even if a Terminator fires
			// afterwards.
			timeouted = this.timeouted;
		}

		while (true) {
			try {
				// Retried on interrupt because the contents must not be read before both readers
				// end.
				outReader.join();
				errReader.join();
				break;
			} catch (InterruptedException e) {
				// retry the joins
			}
		}
		// Stops the timer thread and any pending Terminators.
		timeoutTimer.cancel();

		return new ProcessEndData(proc.exitValue(), runtime, timeouted,
				outReader.getContent(),  errReader.getContent());
	}
}
