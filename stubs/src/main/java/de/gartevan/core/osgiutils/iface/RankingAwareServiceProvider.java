// Stand-in for the platform's OSGi helper: the highest-ranked service of a type in a BundleContext.
package de.gartevan.core.osgiutils.iface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class RankingAwareServiceProvider<T> {

  private final BundleContext context;
  private final Class<T>      type;

  public RankingAwareServiceProvider(final BundleContext context, final Class<T> type) {
    this.context = context;
    this.type = type;
  }

  /** The provider of a type in the context of the bundle that holds the stand-ins. */
  public static <S> RankingAwareServiceProvider<S> of(final Class<S> type) {
    return new RankingAwareServiceProvider<>(FrameworkUtil.getBundle(type).getBundleContext(), type);
  }

  public T get() {
    final List<ServiceReference<T>> references = this.references();
    return references.isEmpty() ? null : this.context.getService(references.get(0));
  }

  /** All services of the type, highest ranking first. */
  public List<T> getAll() {
    final List<T> services = new ArrayList<>();
    for (final ServiceReference<T> reference : this.references()) {
      services.add(this.context.getService(reference));
    }
    return services;
  }

  private List<ServiceReference<T>> references() {
    try {
      final Collection<ServiceReference<T>> found = this.context.getServiceReferences(this.type, null);
      final List<ServiceReference<T>> references = new ArrayList<>(found);
      Collections.sort(references, Collections.reverseOrder());
      return references;
    } catch (final InvalidSyntaxException e) {
      throw new IllegalStateException(e);
    }
  }
}
