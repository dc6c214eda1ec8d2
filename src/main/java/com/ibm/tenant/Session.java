package com.ibm.tenant;

import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * One launcher connection. A session is in sessions from construction until set(TERMINATED), and
 * waitForSessions uses that set to decide when the daemon may exit.
 */
class Session {
	static class SessionLock { // This class has no contents!
		// SessionLock exists only to provide a lock object.
	}
	
	/**
	 * Guards sessions, hasCreatedSession, pendingLaunches and the bIsAboutToExit check-and-act.
	 * waitForSessions waits on it and set() notifies it.
	 */
	private static SessionLock sessionLock = new SessionLock();

	enum Status {
		CREATED, TERMINATED;
	}

	/**
	 * Written only under sessionLock in waitForSessions. Once true, createSession and
	 * incrementPendingLaunches refuse new work.
	 */
	private static volatile boolean bIsAboutToExit = false;
	static Set<Session> sessions = new HashSet<Session>();
	static boolean hasCreatedSession = false;
	/*
	 * If pendingLaunches is non-zero then even if there are no tenants running,
	 * the daemon will continue to run waiting for the new tenant(s) to launch
	 */
	static volatile int pendingLaunches = 0;
	/**
	 * Snapshot of sessions so heartbeats can be written without holding sessionLock.
	 */
	static Set<Session> sessionsToHeartbeat = new HashSet<Session>();
	static Msg heartbeat = Msg.createHeartbeatMessage();
	private TenantContext tenant = null;
	volatile boolean bIsOutThreadExit = false;
	AsynchronousSocketChannel channel;
	String commandLine;
	String launcherPID;
	private final Runner runner;
	Status status;
	String statusMsg;

	/**
	 * set(CREATED) runs before the Runner thread starts, so the session is already registered
	 * before the runner can terminate and remove it.
	 */
	public Session(AsynchronousSocketChannel channel, ParameterParser parser) {
		this.channel = channel;
		set(Status.CREATED);
		this.runner = new Runner(channel, this, parser);
		Thread thread = new Thread(runner);
		thread.start();
	}

	/**
	 * Returns null on any failure. Parser and authentication errors are reported to the launcher
	 * as a stderr message followed by exit code 1.
	 */
	static Session createSession(AsynchronousSocketChannel channel) {		
		try {
			// Nagle stays enabled. A failure to set the option is rethrown as InternalError, not
			// returned as null.
			channel.setOption(StandardSocketOptions.TCP_NODELAY, false);
		} catch (IOException e) {
			throw new InternalError(e.getMessage());
		}

		ParameterParser parser = null;
		String strParserErr = null;
		// Read launch message (message type 2)
		Msg message = Msg.readNext(channel, 2);
		// A null message means the read failed; the type is checked separately below.
		if (null == message) {
			Log.debug("Session.createSession() failed while reading launch message.");
			return null;
		}

		if (2 != message.type) {
			Log.debug("Session.createSession() failed, expected launch message but read type=" + message.type);
			return null;
		}

		// Create parser to interpret parameters in launch message
		try {
			parser = new ParameterParser(new ByteArrayInputStream(message.body));
		} catch (IOException e) {
			Log.debug("Session.createSession() failed while creating ParameterParser");
			strParserErr = com.ibm.oti.util.Msg.getString("T0S", e.getMessage());
		} catch (IllegalArgumentException e) {
			strParserErr = e.getMessage();
		} catch (Throwable e) {
			strParserErr = com.ibm.oti.util.Msg.getString("T0T", e.getMessage(), e.getClass());
		}

		// Error constructing parser
		if (null != strParserErr) {
			Msg stderrMessage = Msg.createStderrMessage(strParserErr);
			stderrMessage.writeToChannel(channel);
			Msg exitMessage = Msg.createExitMessage(1);
			exitMessage.writeToChannel(channel);
			return null;
		}

		// Retrieve the authentication tag from the parameters in the launch message
		String authToken = parser.getAuth();
		// A null token compares unequal and is rejected.
		boolean accept = DaemonNIO.auth.equals(authToken);

		// Launcher failed to send correct authentication sequence - not equal to daemon sequence
		if (!accept) {
			Log.debug("Session.createSession() failed due to authenication error");
			Msg stderrMessage = Msg.createStderrMessage("Authentication error, access denied by daemon."); //$NON-NLS-1$
			stderrMessage.writeToChannel(channel);
			Msg exitMessage = Msg.createExitMessage(1);
			exitMessage.writeToChannel(channel);
			return null;
		}

		// If accepted, notify tenant their launch is progressing (message type 5)
		try {
			// ACCEPT is sent only after authentication. If the write fails, no Session is created.
			Msg response = new Msg(5, "ACCEPT".getBytes("UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
			boolean responseOK = response.writeToChannel(channel);
			if (!responseOK) {
				Log.debug("Session.createSession() failed to write reply.");
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			Log.debug("Session.createSession() failed due to exception=" + e);
			// really should never happen
			e.printStackTrace();
			return null;
		}

		// Finally create the session and launch the tenant
		synchronized(sessionLock) {
			if ( ! bIsAboutToExit ) {  // atomically check if we're exiting, and create session if not
				// The constructor re-enters sessionLock through set(CREATED), so the session is in
				// sessions before the lock is released.
				Session newSession = new Session(channel, parser);			
				Log.debug("Session.createSession() returning session=" + newSession);
				return newSession;
			}
		}
		
		return null;  // if daemon is about to exit, return
	}


	/* The daemon waits up to initialWaitSeconds for the first session (forever if 0).
	 * After that it keeps running as long as there is at least one session or pending launch.
	 * Once there are no sessions and no pending launches, it waits persistAfterEmptyMinutes
	 * for more tenants before deciding to exit.
	 */
	static void waitForSessions(int initialWaitSeconds, int persistAfterEmptyMinutes) {

		synchronized(sessionLock) {
			// Example: initialWaitSeconds 30 gives a deadline of now + 30000 ms. With 0 the
			// deadline is ignored and wait(0) blocks until notified.
			long connectionTimeout = System.currentTimeMillis() + initialWaitSeconds*1000;
			while (sessions.isEmpty()) {
				try {
					long waitTime = 0;
					if (0 != initialWaitSeconds) {
						waitTime = connectionTimeout - System.currentTimeMillis();
					}
					Log.debug("javad_shutdown: waiting for " + waitTime + " ms");
					sessionLock.wait(waitTime); // suspends the current thread
				} catch (InterruptedException e) {
					Log.debug("javad_shutdown: InterruptedException0");
				}

				// A wakeup before the deadline with still no session loops and waits only for the
				// remaining time.
				if (0 != initialWaitSeconds) {   // if initialWaitSeconds == 0, we wait forever (or until a tenant shows up)
					long now = System.currentTimeMillis();
					if (now >= connectionTimeout) {
						Log.debug("javad_shutdown: no connections received after " + initialWaitSeconds + "s, shutting down");
						bIsAboutToExit = true;
						return; 						
					} else {
						Log.debug("javad_shutdown: time now=" + now + " timeout at " + connectionTimeout + " waiting again.");
					}
				}
			}


			/*
			 * If we are sitting around and waiting for will-be tenants to arrive, we will exit
			 * persistAfterEmptyMinutes after the last tenant leaves.
			 */
			long emptyTime = -1;
			// -1 means not currently empty. wakeupTime is fixed once per empty period, so repeated
			// wakeups do not push the exit later.
			long wakeupTime = -1;		
			while ( !bIsAboutToExit ) {
				final int liveSessions = sessions.size();
				Log.debug("javad_shutdown: liveSessions=" + liveSessions);
				if (0 == liveSessions &&     // if Daemon has no live sessions ...
					0 == pendingLaunches) {  // .. and no pending launches imply no one is waiting for the daemon
					if (0 == persistAfterEmptyMinutes) { // if daemon should persist a zero waiting time then exit now
						bIsAboutToExit = true;
						return; 
					}

					/* If this is the first detection of "empty", set the time and how long we will wait for more tenants */
					if (-1 == emptyTime){
						emptyTime = System.currentTimeMillis();
						// Example: persistAfterEmptyMinutes 5 gives wakeupTime = emptyTime +
						// 300000 ms.
						wakeupTime = emptyTime + persistAfterEmptyMinutes*60*1000;
						Log.debug("javad_shutdown: Last tenant left at "+emptyTime);
					}

					try {    
						long waitTime = wakeupTime - System.currentTimeMillis();						
						Log.debug("javad_shutdown: waiting for " + waitTime + " ms until " + wakeupTime + " for more tenants to arrive.");
						// A non-positive remainder skips the wait, because wait() rejects negative
						// values, and goes straight to the deadline check.
						if (waitTime > 0) {
							sessionLock.wait(waitTime); // suspends the current thread
						}

						// We have been roused with the wakeup time
						if (!sessions.isEmpty() || 0 != pendingLaunches) {
							Log.debug("javad_shutdown: new tenants arrived, daemon is no longer empty");
							// The next empty period starts a fresh countdown.
							emptyTime = -1; // tenants present, therefore no longer waiting for new ones
							// Loop again - daemon is no longer empty
						} else { 
							long currentTime = System.currentTimeMillis();
							Log.debug("javad_shutdown: woke up at " + currentTime + " and tenants list was empty.");
							if (currentTime >= wakeupTime) {
								bIsAboutToExit = true;
								Log.debug("javad_shutdown: about to exit as time now=" + currentTime + " >= wakeup time of " + wakeupTime);
								return; // exit the daemon now
							}
						}
					} catch (InterruptedException e) {
						Log.debug("javad_shutdown: InterruptedException1");
					}          
				}
				else { // sessions or pending launches exist, wait for a change
					int sessionNumber = 0;
					for(Session session : sessions){
						Log.debug("javad_shutdown: \tsession["+sessionNumber++ +"] = " + session);
					}
					try {
						// No timeout here. Woken by set() when a session is added or removed.
						sessionLock.wait(); // suspends the current thread					
					} catch (InterruptedException e) {
						Log.debug("javad_shutdown: InterruptedException2");
						// drop to the top of the loop
					}
				}
			}  // while not exiting
		}  // synchronized block
	}

	/**
	 * Status is stored first. Both CREATED and TERMINATED update sessions under sessionLock and
	 * wake waitForSessions.
	 */
	void set(Status status) {
		this.status = status;
		if (Status.TERMINATED == status) {
			synchronized(sessionLock) {
				sessions.remove(this);
				sessionLock.notifyAll(); // resume any waiting waitForSessions() method
			}
		} else if (Status.CREATED == status) {
			synchronized(sessionLock) {
				hasCreatedSession = true;
				sessions.add(this);
				sessionLock.notifyAll(); // resume any waiting waitForSessions() method
			}
		}
	}

	public void exit(int exitCode) {
		Log.debug("Session.exit(" + exitCode + ") session=" + this );
		Msg exitMessage = Msg.createExitMessage(exitCode);
		close(exitMessage);
	}

	/**
	 * The exit message is written only while the channel is open. TERMINATED is set after the
	 * channel is closed.
	 */
	public void close(Msg msg) {
		Log.debug("Session.close() session=" + this );
		try {
			if (channel.isOpen()) {
				Log.debug("Session.close() writing EXIT message for session=" + this);
				writeMsg(msg);
			}
			channel.close();
			set(Status.TERMINATED);
			Log.debug("Session.close() complete for session=" + this );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Locks this session so the write cannot interleave with a heartbeat write in sendHeartbeats.
	 */
	public synchronized boolean writeMsg(Msg msg ) {
		boolean success = msg.writeToChannel(channel);
		if (!success) {
			Log.debug("Session.writeMsg() failed, session=" + this);
		}
		return success;
	}

	TenantContext getTenant() {
		return tenant;
	}

	/**
	 * A null tenant is stored, but no channel is handed to it.
	 */
	void setTenant(TenantContext tenant) {
		this.tenant = tenant;
		if ( null != tenant) {
			tenant.setSocketChannel(channel);
		}
		Log.debug("Session.setTenant() ->" + this);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( super.toString() );
		sb.append("( status=");
		sb.append( status );
		sb.append(" tenant=");
		sb.append(null == tenant ? "<none>" : tenant.toString() );
		sb.append(" channel=");
		sb.append(null == channel ? "<none>" : channel.toString() );
		sb.append(" launcherPID=");
		sb.append(null == launcherPID ? "<none>" : launcherPID );
		sb.append(" commandLine=");
		sb.append(null == commandLine ? "<none>" : commandLine );
		sb.append(")");
		return sb.toString();
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public void setLauncherPID(String launcherPID) {
		this.launcherPID = launcherPID;
	}

	/**
	 * Destroys the tenant with exit code 255 if one is attached, then stops the runner with the
	 * same code.
	 */
	void terminateSessionIfConnectionBroken() {
		Log.debug("Session.terminateSessionIfConnectionBroken(), session=" + this);    	

		/* The connection to the launcher for this TenantContext
		 * has been broken, so the tenant must be destroyed.
		 */
		TenantContext tc = getTenant();
		if (null != tc) { // if we have a tenant, destroy it.
			Log.debug("Destroying TenantContext.id=" + tc.getID() );
			TenantAccessFactory.getAccess().destroy( tc, 255 );
		}

		// Shut down the runner and associated threads
		runner.exit(255); 
	}

	protected static void decrementPendingLaunches() {
		synchronized(sessionLock) {
			--pendingLaunches;
		}
	}

	/**
	 * Returns false once the daemon has decided to exit, so no launch is counted after that point.
	 */
	protected static boolean incrementPendingLaunches() {
		synchronized(sessionLock) {
			if ( ! bIsAboutToExit ) {
				++pendingLaunches;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Sessions are copied under sessionLock and written outside it, so slow channels do not block
	 * session creation or termination. A failed write terminates that session.
	 */
	public static void sendHeartbeats() {

		sessionsToHeartbeat.clear();
		Log.debug("Session.sendHeartbeats()");

		// Populate list of sessions needing a heartbeat
		synchronized(sessionLock) {
			sessionsToHeartbeat.addAll(sessions);
		}

		Log.debug("Session.sendHeartbeats() got sessions");

		for (Session session: sessionsToHeartbeat) {

			// a session whose runner has not attached its tenant yet still gets a heartbeat
			TenantContext tenant = session.getTenant();
			if ( tenant != null && tenant.destroyAlreadyCalled() ) {
				continue;
			}

			Log.debug("Session.sendHeartbeats() checking session=" + session);

			boolean sent = false;

			/* Serialize writing heartbeats with other writes to the session,
			 * which lock the session as well (see writeMsg()).
			 */
			synchronized(session) {
				Log.debug("Session.sendHeartbeats() locked session=" + session);
				// The same heartbeat Msg instance is written to every session.
				sent = heartbeat.writeToChannel(session.channel);
			}

			if (!sent) { // If the session has been broken, terminate it.
				session.terminateSessionIfConnectionBroken();
			}
		}    
		sessionsToHeartbeat.clear();
	}
}
