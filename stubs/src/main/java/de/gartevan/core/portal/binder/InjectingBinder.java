// Stand-in for the portal's binder (named in zk.xml by org.zkoss.bind.AnnotateBinder.class): fills a view model's
// @InjectService fields from the services of its bundle and its @InjectSCContext field before ZK calls @Init.
package de.gartevan.core.portal.binder;

import de.gartevan.core.portal.annotation.InjectSCContext;
import de.gartevan.core.portal.annotation.InjectService;
import de.gartevan.core.portal.context.SCContextUtils;

import java.lang.reflect.Field;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.zkoss.bind.AnnotateBinder;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.Executions;
import org.zkoss.zk.ui.UiException;

public class InjectingBinder extends AnnotateBinder {

  private static final long serialVersionUID = 1L;

  public InjectingBinder() {
    super();
  }

  public InjectingBinder(final String qname, final String qscope) {
    super(qname, qscope);
  }

  @Override
  public void init(final Component comp, final Object viewModel, final Map<String, Object> initArgs) {
    inject(viewModel);
    super.init(comp, viewModel, initArgs);
  }

  public static void inject(final Object viewModel) {
    for (Class<?> type = viewModel.getClass(); type != Object.class; type = type.getSuperclass()) {
      for (final Field field : type.getDeclaredFields()) {
        try {
          if (field.isAnnotationPresent(InjectService.class)) {
            final BundleContext context = FrameworkUtil.getBundle(viewModel.getClass()).getBundleContext();
            final ServiceReference<?> reference = context.getServiceReference(field.getType());
            field.setAccessible(true);
            field.set(viewModel, reference == null ? null : context.getService(reference));
          } else if (field.isAnnotationPresent(InjectSCContext.class)) {
            final Execution execution = Executions.getCurrent();
            field.setAccessible(true);
            field.set(viewModel, SCContextUtils.getOrInitializeSCContext(
                (HttpServletRequest) execution.getNativeRequest(), (HttpServletResponse) execution.getNativeResponse()));
          }
        } catch (final IllegalAccessException e) {
          throw new UiException("Unable to inject " + field, e);
        }
      }
    }
  }
}
