/*
 * Keeps the latest LoginResponse, which online login, offline login and demo authorization all
 * replace and which the getters read. The getters that dereference it therefore need one of those
 * calls first. A successful online login with supportMigration starts a keep-alive thread. That
 * thread renews the token, logs in again when the token becomes invalid, and reports results to a
 * listener. It ends on a fatal result, a failed re-login, logout, or prolonged loss of connection.
 * The keepAlive flag is shared between that thread and logout.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import velox.api.layer1.common.Log;

/**
 * Provides license operations interface.
 */
public class LicenseManager {
	private LicenseServerClient api;
	private LicenseFileHandler offlineLicense;
	private boolean keepAlive;
	/**
	 * Latest response; the keep-alive loop reads its grace and sleep periods, so replacing it
	 * changes those periods.
	 */
	private LoginResponse response;

    /**
     * Five minutes: the minimum time since the first failure before a lost connection is reported.
     */
    private static final long MAX_OFFLINE_TIME = TimeUnit.MINUTES.toMillis(5);

	public LicenseManager(List<String> servers) {
		// Shuffles the caller's list in place.
		Collections.shuffle(servers);
		api = new LicenseServerClient(servers);
	}
	public void setResponse(LoginResponse response) {
		this.response = response;
	}
	
	public LoginStatus login(String key, boolean forceConnection, LicenseResultListener keepAliveListener, boolean supportMigration, Boolean searchHardwareWithString) throws ServerUnavailableException {
		Log.info("login online");
		try {
			response = api.login(key, forceConnection, supportMigration, searchHardwareWithString);
			Log.info("login online: set "+(response.getFields() == null ? "null" : response.getFields().size()));
			LoginStatus result = response.getResult();
			
			//trial period is counted from the time the server first saw this PC
			String trial = response.getFields() == null? null : response.getFields().get("Trial");
			// The Trial value is a length in milliseconds added to the server's first-seen time.
			// For example, firstSeen 1000 with Trial "500" gives 1500, and a current time of 2000
			// throws. The RuntimeException is unchecked, so it escapes both this catch and the
			// facade's. A non-numeric value would throw NumberFormatException.
			if(!"0".equals(trial) && trial != null) {
				if(result == LoginStatus.OK) {
					long currentTime = System.currentTimeMillis();
					long firstSeen = response.getFirstSeen();
					long trialToTime = firstSeen + Long.parseLong(trial);
					if(trialToTime < currentTime) {
						Log.info("firstSeen = " + firstSeen);
						Log.info("currentTime = " + currentTime);
						Log.info("trial = " + trial);
						throw new RuntimeException("Only one trial per PC is allowed.\n"
								+ "If you registered the first time - please contact support@vendor.example.\n\n"
								+ "Bookmap was first used on this PC on " + new Date(firstSeen) + ".\n"
								+ "Your license is a trial version, and only one trial is allowed per PC.\n"
								+ "(trial expired on " + new Date(trialToTime) + ".\n"
								+ "If you think this a mistake - please contact " + "support@vendor.example" + ".");
					}
				}
			}
			
			// The flag is set before the thread starts so the loop's first check passes.
			if (supportMigration && result == LoginStatus.OK) {
				this.keepAlive = true;
				startKeepAlive(response.getToken(), key, keepAliveListener, searchHardwareWithString);
			}
			
			return result;
		} catch (IOException e){
			Log.info("loging online: e");
			// The stored response is replaced with CONNECTION_LOST so later getResult2 calls
			// reflect the failure.
			response = new LoginResponse();
			response.setResult(LoginStatus.CONNECTION_LOST);
			Log.info("Server is not available", e);
			throw new ServerUnavailableException();	
		}
	}
	
	private void startKeepAlive(String token, String key, LicenseResultListener keepAliveListener, Boolean searchHardwareWithString) {
		TimerFactory.newThread(() -> keepAliveLoop(token, key, keepAliveListener, searchHardwareWithString)).start();
	}
	
	protected void keepAliveLoop(String token, String key, LicenseResultListener keepAliveListener, Boolean searchHardwareWithString) {
    	// A null flag ends the thread at once, before any server call.
    	if(searchHardwareWithString == null) {
    		throw new NullPointerException();
    	}
    	
    	//here we use it to check connection to the server
    	long lastOkTime = System.currentTimeMillis();
    	//is 0 while connection is ok
    	long lastFailTime = 0;
    
		try {
			while (keepAlive) {
				boolean alive = false;
				try {
					if (token != null) {
						KeepAliveResponse keepAliveResponse = api.keepAlive(token);
						LoginStatus result = keepAliveResponse.getResult();
						if (result == LoginStatus.OK) {
							alive = true;
							keepAliveListener.onResult(LoginStatus.OK);
						} else if (result == LoginStatus.INVALID){
							// token is no longer valid, log in again below
							token = null;
						} else {
							// other results are passed to the listener right away and stop the loop
							keepAliveListener.onResult(result);
							keepAlive = false;
						}
					}
					// Runs after an INVALID token, or when login returned no token. Any non-OK
					// re-login result ends the loop after the listener is told.
					if (token == null && keepAlive) {
						LoginResponse loginResponse = api.login(key, false, true, searchHardwareWithString);
						LoginStatus result = loginResponse.getResult();
						if (result == LoginStatus.OK) {
							token = loginResponse.getToken();
							alive = true;
						} else {
							keepAlive = false;
						}
						keepAliveListener.onResult(result);
					}
				} catch (IOException e) {
					//doing nothing until offline grace period expires
					Log.warn("License check failed ", e);
					// Keeps the time of the first failure in a run; only a later success resets
					// it.
					if(lastFailTime == 0) {
						lastFailTime = System.currentTimeMillis();
					}
				}
				
				//inspecting offline grace period 					
				if(alive) {
					lastOkTime = System.currentTimeMillis();
					lastFailTime = 0;
				} else {
					// Loss is reported only when both limits are exceeded. For example, with a 60
					// s grace period and the last success at 10 s before the first failure, the
					// grace limit is passed at 50 s but nothing is reported until 300 s after the
					// first failure.
					if(System.currentTimeMillis() - lastOkTime > response.getGracePeriod()) {
						//ok, we are offline for no less than gracePeriod
						//checking if we are not offline for too much
						if(System.currentTimeMillis() - lastFailTime > MAX_OFFLINE_TIME && keepAlive) {
							keepAliveListener.onResult(LoginStatus.CONNECTION_LOST);
							keepAlive = false;
						}
					}
				}
				
				if (keepAlive) {
					// Intervals below 5000 ms are raised to 5000 ms; for example, a period of 1000
					// becomes 5000.
					long sleepPeriod = alive ? response.getKeepAlivePeriod() : response.getKeepAliveRetryPeriod();
					if (sleepPeriod < 5000) {
						Log.warn("Login response sleepInterval was " + sleepPeriod + ": increased");
						sleepPeriod = 5000;
					}
					Thread.sleep(sleepPeriod);
				}
			}
		} catch (InterruptedException e) {
			Log.warn("Keep alive thread was interrupted", e);
		}
	}
	
	/**
	 * Requires a stored response. Returns null without contacting the server when it has no token.
	 */
	public LoginStatus logout() throws ServerUnavailableException {
		try {
			keepAlive = false;
			LoginStatus result = null;
			String token = response.getToken();
			if (token != null) {
				LogoutResponse logoutResponse = api.logout(token);
				result = logoutResponse.getResult();
			}
			return result;
		} catch (IOException e){
			Log.info("Server is not available", e);
			throw new ServerUnavailableException();
		}
	}
	
	public void saveOffline(File request, String key) throws IOException {
		// Created lazily, and creation collects hardware info.
		if (offlineLicense == null) {
			offlineLicense = new LicenseFileHandler();
		}
		offlineLicense.save(request, key);
	}

	public LoginStatus loginOffline(File response) throws IOException {
		Log.info("login offline");
		if (offlineLicense == null) {
			offlineLicense = new LicenseFileHandler();
		}
		this.response = offlineLicense.load(response);
		LoginStatus result = this.response.getResult();
		if (result != LoginStatus.OK) {
			// a rejected response file is renamed so it is not loaded again
			File rejected = new File("Rejected " + response.getName());
			rejected.delete();
			response.renameTo(rejected);
		}
		return result;
	}
	
	public String getField(String name) {
		return response.getFields().get(name);
	}

	public Map<String, String> getFields() {
		// Callers get a read-only view of the stored fields.
		return Collections.unmodifiableMap(response.getFields());
	}

	public boolean isActive() {
		return response != null && response.getResult() == LoginStatus.OK;
	}

	public LoginStatus getResult2() {
		return response == null ? null : response.getResult();
	}

	public boolean hasMasterKey() {
		return response.isHasMasterKey();
	}

	public TokenListResponse requestTokens(String key, String masterKey) {
		try {
			TokenListResponse tokens = api.listTokens(key, masterKey);
			String currentToken = response == null ? null : response.getToken();
			List<ActivationToken> oldTokens = tokens.getTokens();
			if (oldTokens != null) {
				// The current session's token is removed, so the list offered for kicking never
				// includes it. A connection failure instead returns a CONNECTION_LOST response
				// with no tokens.
				tokens.setTokens(oldTokens.stream().filter(t -> !t.getToken().equals(currentToken)).collect(Collectors.toList()));
			}
			return tokens;
		} catch (IOException e) {
			Log.info("Token request failed", e);
			TokenListResponse tokensResponse = new TokenListResponse();
			tokensResponse.setResult(LoginStatus.CONNECTION_LOST);
			return tokensResponse;
		}
	}

	public KickResult kickTokens(String key, String masterKey, List<String> tokens) {
		try {
			return api.kickTokens(key, masterKey, tokens);
		} catch (IOException e) {
			Log.info("Tokens kick failed", e);
			KickResult tokensKickResponse = new KickResult();
			tokensKickResponse.setResult(LoginStatus.CONNECTION_LOST);
			return tokensKickResponse;
		}
	}
}
