// Stand-in for the platform's mail generator service: sends a mail built from templates and values.
package de.gartevan.emailgenerator.iface.mail;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public interface MailServiceBF {

  void sendMail(String from, Collection<String> to, String subjectTemplateId, String messageTemplateId,
      Map<String, Object> values, Locale locale) throws MailException;
}
