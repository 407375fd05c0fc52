<%-- The viewer's host page: loads the compiled client and holds the script helpers its window
     manager calls on $wnd. Served at /EPVWeb/EPVWeb.jsp. --%>
<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>EPVWeb</title>
<style>html, body { margin: 0; padding: 0; overflow: hidden; background: #000; font-family: sans-serif; } canvas { display: block; }</style>
<script>
	// Every window runs the same compiled client, so objects pass between windows as they are.
	function serialize(o) { return o; }
	function unserialize(o) { return o; }
	// Applies a layout (rows) and its tile descriptions in another window.
	function mlWrap(win, layout, descs) { win.newLayout([layout, descs]); }
	// A child's window request, handed to the parent; the parent's manager replaces this helper
	// in its own window by windowRequest(nP, strP).
	function windowRequest(win, nP, strP) { win.windowRequest(nP, strP); }
</script>
<script src="epvweb/epvweb.nocache.js"></script>
</head>
<body></body>
</html>
