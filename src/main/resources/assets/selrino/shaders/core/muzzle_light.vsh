#version 150

// Full-screen pass: the renderer draws a quad from 0 to 1 in x and y.
in vec3 Position;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
    texCoord = Position.xy;
}
