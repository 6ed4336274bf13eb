// Stand-in for the host's i18n factory: a bundle method returns its @DefaultMessage text (formatted with its arguments).
package org.sonatype.sisu.goodies.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    Object bundle = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(type.getName(), args);
      }
      MessageBundle.DefaultMessage message = method.getAnnotation(MessageBundle.DefaultMessage.class);
      if (message == null) {
        throw new IllegalStateException("No @DefaultMessage on " + method);
      }
      return args == null ? message.value() : MessageFormat.format(message.value(), args);
    });
    return type.cast(bundle);
  }
}
