// Stand-in for the Flutter method call handler interface.
package g2;

import channel.MethodResult;

public interface m_2 {
    void i(f1.m_2 call, MethodResult result);
}
