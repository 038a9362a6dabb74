// Stand-in for TACZ's BedrockModel: a Bedrock-format model's bones by name.
package com.tacz.guns.client.model.bedrock;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;

public class BedrockModel {
    protected final Map<String, BedrockPart> nodes = new HashMap<>();

    @Nullable
    public BedrockPart getNode(String name) {
        return nodes.get(name);
    }
}
