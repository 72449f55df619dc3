package de.gartevan.core.portal.host;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Page;
import org.zkoss.zk.ui.Session;
import org.zkoss.zk.ui.sys.ExecutionCtrl;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;

/**
 * Test helper of every module: a portal host with a test configuration, a faked ZK execution and the outbox.
 */
public final class HostFixture {

  private HostFixture() {
  }

  /** Starts a host with the administrator admin/admin1234, an own outbox and the given key-value pairs. */
  public static PortalHost start(final String... keyValues) throws Exception {
    final Map<String, String> config = new HashMap<>(Map.of("Portal.Admin.Login", "admin",
        "Portal.Admin.Password", "admin1234", "Portal.Outbox", "target/outbox-" + System.nanoTime()));
    for (int i = 0; i < keyValues.length; i += 2) {
      config.put(keyValues[i], keyValues[i + 1]);
    }
    return new PortalHost(config);
  }

  /** Makes a faked execution current: a request with the parameters and an HTTP session keeping its attributes. */
  public static Execution fakeExecution(final Map<String, String[]> parameters) {
    final Map<String, Object> attributes = new HashMap<>();
    // Only getId and the three attribute methods are stubbed, so invalidate does nothing here; a
    // servlet container's invalidate unbinds every attribute and makes later attribute calls throw
    // IllegalStateException.
    final HttpSession httpSession = mock(HttpSession.class);
    // Every faked execution gets the fixed session id "http-session", whereas a servlet container
    // gives each HTTP session its own id.
    when(httpSession.getId()).thenReturn("http-session");
    when(httpSession.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
    doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(httpSession)
        .setAttribute(anyString(), any());
    doAnswer(call -> attributes.remove(call.getArgument(0))).when(httpSession).removeAttribute(anyString());
    final HttpServletRequest request = mock(HttpServletRequest.class);
    when(request.getSession(anyBoolean())).thenReturn(httpSession);
    when(request.getSession()).thenReturn(httpSession);
    final Session session = mock(Session.class);
    when(session.getNativeSession()).thenReturn(httpSession);
    final Execution execution = mock(Execution.class, withSettings().extraInterfaces(ExecutionCtrl.class));
    when(((ExecutionCtrl) execution).getCurrentPage()).thenReturn(mock(Page.class));
    when(execution.getNativeRequest()).thenReturn(request);
    when(execution.getNativeResponse()).thenReturn(mock(HttpServletResponse.class));
    when(execution.getSession()).thenReturn(session);
    when(execution.getParameterMap()).thenReturn(parameters);
    ExecutionsCtrl.setCurrent(execution);
    return execution;
  }

  public static Execution fakeExecution() {
    return fakeExecution(Collections.emptyMap());
  }

  /** The text of every mail in the host's outbox to the address. */
  public static String mailsTo(final PortalHost host, final String address) throws Exception {
    final StringBuilder mails = new StringBuilder();
    final File[] files = host.getOutbox().listFiles();
    for (final File file : files == null ? new File[0] : files) {
      final String mail = Files.readString(file.toPath());
      if (mail.contains("to: " + address + "\n")) {
        mails.append(mail);
      }
    }
    return mails.toString();
  }
}
