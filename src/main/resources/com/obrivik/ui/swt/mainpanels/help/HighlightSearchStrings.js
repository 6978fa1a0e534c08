// Marks every occurrence of the search terms in the page text. The quoted placeholder below is replaced by the search text.
(function () {
  var terms = "SEARCH_STRING".toLowerCase().split(/[\s\/]+/).filter(function (t) { return t.length > 1; });
  if (terms.length === 0) return;
  var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
  var nodes = [];
  while (walker.nextNode()) nodes.push(walker.currentNode);
  for (var n = 0; n < nodes.length; n++) {
    var node = nodes[n], text = node.nodeValue, lower = text.toLowerCase(), pos = -1, term = null;
    terms.forEach(function (t) { var i = lower.indexOf(t); if (i >= 0 && (pos < 0 || i < pos)) { pos = i; term = t; } });
    if (pos < 0) continue;
    var span = document.createElement("span");
    span.className = "highlight";
    var match = node.splitText(pos);
    nodes.push(match.splitText(term.length));
    span.appendChild(match.cloneNode(true));
    match.parentNode.replaceChild(span, match);
  }
})();
