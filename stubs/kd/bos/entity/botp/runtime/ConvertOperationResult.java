// Platform stand-in: the outcome of a push (bill conversion).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {
    private final List<String> messages = new ArrayList<>();

    public List<String> getMessages() {
        return messages;
    }

    public boolean isSuccess() {
        return messages.isEmpty();
    }
}
