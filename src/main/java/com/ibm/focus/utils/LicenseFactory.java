/*
 * Builds a license handler from a license file and refuses it unless every check passes. The
 * public methods resolve the file, from a system property or beside the jar, and
 * createLicenseHandler reads it, rejects it if expired, and picks the handler class from its
 * enablement string. Internal kinds then need either an accepted access token or an interactive
 * directory login, and the client-network kind needs a token from its license server. Each failure
 * is thrown as an exception, and the license text dialog appears only after every check has
 * passed.
 */
package com.ibm.focus.utils;

import com.ibm.contest.shared.applicationLimitation.IApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.LimitationException;
import com.ibm.contest.shared.applicationLimitation.impl.ApplicationLimitation;
import com.ibm.contest.shared.applicationLimitation.impl.security.Keys;
import com.ibm.contest.shared.applicationLimitation.licenseFileGenerator.LicenseFileGenerator;
import com.ibm.contest.shared.licensing.ILicenseResponse;
import com.ibm.contest.shared.licensing.IResponse;
import com.ibm.focus.licensing.client.LicenseClientAPI;
import com.ibm.focus.licensing.client.LicenseClientAPIException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Creates the license handler from the license file, after the file has passed every check: it
 * must be readable, not expired and of a known kind; internal kinds must prove intranet access
 * and client-network kinds must get a token from their license server.
 */
public class LicenseFactory {

	/** The sign-in service (host, port) that checks the access token of an internal license. */
	public static class SSOAuthenticationParams {
		/**
		 * The port is kept as text and parsed in checkAccessToken; a non-numeric port ends in the
		 * "No answer" refusal.
		 */
		final String host;
		final String port;
		final String accessToken;

		public SSOAuthenticationParams(String host, String port, String accessToken) {
			this.host = host;
			this.port = port;
			this.accessToken = accessToken;
		}
	}

	public static ILicenseHandler getLicenseHandler(boolean displayLicenseText) throws LimitationException,
			LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException,
			LimitedVersionExceptions.ClientNetworkLicenseException {
		// Without sign-in parameters, an internal license falls back to the interactive intranet
		// login.
		return getLicenseHandler(displayLicenseText, null);
	}

	/**
	 * The license file is the one the system property focus.license names, else license.dat beside
	 * focus.jar.
	 */
	public static ILicenseHandler getLicenseHandler(boolean displayLicenseText, SSOAuthenticationParams ssoParams)
			throws LimitationException, LimitedVersionExceptions.LicenseExpiredException,
			LimitedVersionExceptions.InternalLicenseException, LimitedVersionExceptions.ClientNetworkLicenseException {
		File licenseFile;
		try {
			// A missing file comes back as an IOException and is rethrown as a
			// LimitationException.
			licenseFile = getLicenseFile(System.getProperty("focus.license"));
		} catch (IOException e) {
			throw new LimitationException(e);
		}
		return createLicenseHandler(licenseFile, displayLicenseText, ssoParams);
	}

	public static ILicenseHandler getLicenseHandler(File licenseFile) throws LimitationException,
			LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException,
			LimitedVersionExceptions.ClientNetworkLicenseException {
		// Shows no dialog and passes no sign-in parameters, so an internal license here asks for
		// the intranet login.
		return createLicenseHandler(licenseFile, false, null);
	}

	/**
	 * Resolves a license file name; null names license.dat beside focus.jar.
	 * 
	 * @throws IOException if there is no such file
	 */
	public static File getLicenseFile(String licenseFileName) throws IOException {
		// A relative name resolves against the working directory.
		File licenseFile = licenseFileName != null ? new File(licenseFileName)
				: new File(JarPathLocator.getPath("focus.jar").getParentFile(), "license.dat");
		// isFile is false for a directory as well as for a missing path.
		if (!licenseFile.isFile())
			throw new FileNotFoundException("No license file " + licenseFile.getAbsolutePath());
		return licenseFile;
	}

	private static ILicenseHandler createLicenseHandler(File licenseFile, boolean displayLicenseText,
			SSOAuthenticationParams ssoParams) throws LimitationException,
			LimitedVersionExceptions.LicenseExpiredException, LimitedVersionExceptions.InternalLicenseException,
			LimitedVersionExceptions.ClientNetworkLicenseException {
		ApplicationLimitation limitation = new ApplicationLimitation(licenseFile, Keys.FocusKey);
		String enablement = limitation.getFunctionalityEnablement();
		// Decided before the expiry check so an expired license can say whether it was internal.
		boolean internal = enablement.equals(UnlimitedVersion.unlimitedInternal)
				|| enablement.equals(UnlimitedVersion.webInternal);
		// Expiry is checked before any handler is built or any network or login step runs.
		if (limitation.checkExpiry() == IApplicationLimitation.ExpirationStatus.EXPIRED)
			throw new LimitedVersionExceptions.LicenseExpiredException(internal);

		Date expiration = limitation.getExpirationDateOrNull();
		String userName = limitation.getUserName();
		LicenseFileGenerator.UsageReportTargetType target = limitation.getUsageReportTarget();
		// An absent report target is read as NONE.
		if (target == null)
			target = LicenseFileGenerator.UsageReportTargetType.NONE;

		AbstractLicenseHandler handler;
		// The external text is the default, replaced below for internal and education kinds.
		String defaultText = AbstractLicenseHandler.externalLicenseStandardText;
		// These three kinds share the same handler built with all three flags false; the
		// client-network kind still needs its server token below.
		if (enablement.equals(UnlimitedVersion.unlimitedEnablement) || enablement.equals(UnlimitedVersion.unlimitedExternal)
				|| enablement.equals(UnlimitedVersion.unlimitedClientNetwork)) {
			handler = new UnlimitedVersion(false, false, false, expiration, userName, target);
		} else if (internal) {
			handler = new UnlimitedVersion(true, enablement.equals(UnlimitedVersion.webInternal), false, expiration,
					userName, target);
			defaultText = AbstractLicenseHandler.internalLicenseDefaultText;
		} else if (enablement.equals(LimitedVersion4Academy.academicEnablement)
				|| enablement.equals(LimitedVersion4Academy.academicWebEnablement)) {
			handler = new LimitedVersion4Academy(false, enablement.equals(LimitedVersion4Academy.academicWebEnablement),
					false, expiration, userName, target);
		} else if (enablement.equals(LimitedVersion4Education.educationEnablement)
				|| enablement.equals(LimitedVersion4Education.educationWebEnablement)) {
			handler = new LimitedVersion4Education(false,
					enablement.equals(LimitedVersion4Education.educationWebEnablement), false, expiration, userName,
					target);
			defaultText = AbstractLicenseHandler.educationLicenseDefaultText;
		} else {
			// an unknown kind is refused, never taken for another
			throw new LimitationException();
		}

		// The extra checks run only after a handler has been chosen, so an unknown kind fails
		// before any login prompt.
		if (internal) {
			if (ssoParams != null)
				checkAccessToken(ssoParams);
			else
				loginToIntranet();
		}
		if (enablement.equals(UnlimitedVersion.unlimitedClientNetwork))
			fetchNetworkLicense(handler, limitation.getLicenseServerHostName(), limitation.getLicenseServerPort());

		if (displayLicenseText) {
			String text = limitation.getLicenseTextOrNull();
			// The text is wrapped in html tags so the label renders its markup and line breaks.
			JOptionPane.showMessageDialog(null, new JLabel("<html>" + (text != null ? text : defaultText) + "</html>"),
					"License", JOptionPane.INFORMATION_MESSAGE);
		}
		return handler;
	}

	/** Asks for an intranet user and password and checks them with the corporate directory. */
	private static void loginToIntranet() throws LimitedVersionExceptions.InternalLicenseException {
		JTextField userField = new JTextField(20);
		JPasswordField passwordField = new JPasswordField(20);
		JPanel panel = new JPanel();
		panel.add(new JLabel("Intranet user:"));
		panel.add(userField);
		panel.add(new JLabel("Password:"));
		panel.add(passwordField);
		// Cancelling or closing the dialog throws LoginException without contacting the directory.
		if (JOptionPane.showConfirmDialog(null, panel, "Intranet Login", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			throw new LimitedVersionExceptions.LoginException();
		if (!BluePagesAuthenticator.authenticate(userField.getText(), passwordField.getPassword(),
				BluePagesAuthenticator.BASE_DN))
			throw new LimitedVersionExceptions.InternalLicenseException();
	}

	/**
	 * Checks the access token with the sign-in service: an HTTP GET of http://host:port/ carrying
	 * the token as a bearer token. Status 200 accepts it; any other answer refuses it, with the
	 * answer's text as the message.
	 */
	private static void checkAccessToken(SSOAuthenticationParams ssoParams)
			throws LimitedVersionExceptions.SSOLoginException {
		String message;
		try {
			// The request uses plain http to the given host and port at the root path, and
			// parseInt throws for a non-numeric port.
			HttpURLConnection connection = (HttpURLConnection) new URL("http", ssoParams.host,
					Integer.parseInt(ssoParams.port), "/").openConnection();
			connection.setRequestProperty("Authorization", "Bearer " + ssoParams.accessToken);
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_OK)
				return;
			InputStream error = connection.getErrorStream();
			// The error body text becomes the refusal message; an empty or absent body gives a
			// message with the status code instead.
			message = error != null ? new String(error.readAllBytes(), StandardCharsets.UTF_8).trim() : "";
			if (message.isEmpty())
				message = "Sign-in refused (HTTP " + status + ")";
		} catch (IOException | NumberFormatException e) {
			message = "No answer from the sign-in service at " + ssoParams.host + ":" + ssoParams.port + ": " + e;
		}
		throw new LimitedVersionExceptions.SSOLoginException(message);
	}

	/** Fetches a token for this seat from the license server the license file names. */
	private static void fetchNetworkLicense(ILicenseHandler handler, String host, int port)
			throws LimitedVersionExceptions.ClientNetworkLicenseException {
		String message;
		try {
			// A new random id is sent on every call, together with this host's name, the license
			// user, the OS user and the current time.
			ILicenseResponse response = new LicenseClientAPI(host, port).fetchLicense(UUID.randomUUID().toString(),
					InetAddress.getLocalHost().getHostName(), handler.getUserName(), "FOCUS",
					System.getProperty("user.name"), new Date());
			// Success needs a response with ERROR_NONE and a non-null token; anything else is a
			// refusal.
			if (response != null && response.getError() == IResponse.ServerError.ERROR_NONE
					&& response.getLicenseToken() != null)
				return;
			message = response == null ? "No answer from the license server"
					: "The license server refused: " + response.getError() + " " + response.getErrorMessage();
		} catch (LicenseClientAPIException | IOException e) {
			message = "No answer from the license server at " + host + ":" + port + ": " + e.getMessage();
		}
		// Every failure path ends here, carrying the handler and the reason.
		throw new LimitedVersionExceptions.ClientNetworkLicenseException(handler, message);
	}
}
