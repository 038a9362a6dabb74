// Stand-in for TACZ's BedrockPart: one bone of a Bedrock model, which can be hidden.
package com.tacz.guns.client.model.bedrock;

public class BedrockPart {
    public boolean visible = true;
}
