// Stand-in for the platform's mail generator: writes each mail as one text file into an outbox folder.
package de.gartevan.emailgenerator.iface.mail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class OutboxMailService implements MailServiceBF {

  private static final Logger log = Logger.getLogger(OutboxMailService.class);

  private final File          outbox;
  private final AtomicInteger counter = new AtomicInteger();

  public OutboxMailService(final File outbox) {
    this.outbox = outbox;
  }

  @Override
  public void sendMail(final String from, final Collection<String> to, final String subjectTemplateId,
      final String messageTemplateId, final Map<String, Object> values, final Locale locale) throws MailException {
    final StringBuilder mail = new StringBuilder();
    mail.append("from: ").append(from).append('\n');
    mail.append("to: ").append(String.join(", ", to)).append('\n');
    mail.append("subject template: ").append(subjectTemplateId).append('\n');
    mail.append("message template: ").append(messageTemplateId).append('\n');
    mail.append("locale: ").append(locale).append('\n');
    for (final Map.Entry<String, Object> value : new TreeMap<>(values).entrySet()) {
      mail.append(value.getKey()).append(": ").append(value.getValue()).append('\n');
    }
    final File file = new File(this.outbox, String.format("%d-%04d.txt", System.currentTimeMillis(),
        this.counter.incrementAndGet()));
    try {
      Files.createDirectories(this.outbox.toPath());
      Files.write(file.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
    } catch (final IOException e) {
      throw new MailException("Unable to write " + file, e);
    }
    log.info("Mail " + subjectTemplateId + " to " + to + " written to " + file);
  }
}
