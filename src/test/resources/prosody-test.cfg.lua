-- The XMPP server of XMPPGatewayTest: loopback only, no encryption, data in the working directory.
run_as_root = true
data_path = "."
certificates = "."
log = { warn = "console" }
modules_enabled = { "roster"; "saslauth"; "disco" }
c2s_require_encryption = false
c2s_ports = { 15222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
http_ports = { }
https_ports = { }
component_ports = { }
VirtualHost "localhost"
