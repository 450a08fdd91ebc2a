#version 150

uniform sampler2D DiffuseSampler;
uniform float Strength;
uniform float Invert;
uniform float Controlled;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    // Impact: a white flash fading with Strength, or the negative on inverted frames.
    color = mix(color, vec3(1.0), 0.35 * Strength * (1.0 - Invert));
    color = mix(color, 1.0 - color, Invert);
    // Controlled view: drained towards grey.
    color = mix(color, vec3(dot(color, vec3(0.299, 0.587, 0.114))), 0.6 * Controlled);
    fragColor = vec4(color, 1.0);
}
