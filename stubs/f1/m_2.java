// Stand-in for the Flutter method call: the method name in g and its arguments, read with y(key).
package f1;

import java.util.Map;

public final class m_2 {
    public final String g;
    public final Map<String, Object> arguments;

    public m_2(String method, Map<String, Object> arguments) {
        this.g = method;
        this.arguments = arguments;
    }

    public Object y(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
