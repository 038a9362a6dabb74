#version 150

// Re-lights the copied frame around up to four muzzle lights. Each light is given in view
// space (xyz) with its intensity (w); Radii holds the four radii. The view-space position of
// every pixel comes from the copied depth and the inverse projection.
uniform sampler2D DiffuseSampler;
uniform sampler2D DepthSampler;
uniform mat4 InvProjMat;
uniform vec4 Light0;
uniform vec4 Light1;
uniform vec4 Light2;
uniform vec4 Light3;
uniform vec4 Radii;

in vec2 texCoord;

out vec4 fragColor;

// Warm muzzle-flash colour.
const vec3 FLASH = vec3(1.0, 0.72, 0.38);

float falloff(vec3 pos, vec4 light, float radius) {
    float d = length(pos - light.xyz) / max(radius, 0.001);
    float f = clamp(1.0 - d, 0.0, 1.0);
    return f * f * light.w;
}

void main() {
    vec4 color = texture(DiffuseSampler, texCoord);
    float depth = texture(DepthSampler, texCoord).r;
    if (depth >= 1.0) {
        // The sky is not lit.
        fragColor = vec4(color.rgb, 1.0);
        return;
    }
    vec4 ndc = vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec4 view = InvProjMat * ndc;
    vec3 pos = view.xyz / view.w;

    float light = falloff(pos, Light0, Radii.x) + falloff(pos, Light1, Radii.y)
            + falloff(pos, Light2, Radii.z) + falloff(pos, Light3, Radii.w);
    // Dark surfaces gain a little flat light too, so the flash shows in the dark.
    vec3 lit = color.rgb + (color.rgb + vec3(0.06)) * FLASH * light;
    fragColor = vec4(min(lit, vec3(1.0)), 1.0);
}
