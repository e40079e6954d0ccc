// Reader view: finds the page's main text. The page's paragraphs are grouped by their parent
// element, the parent with the most paragraph text wins, and its paragraphs become the article.
// The result is an object, which WebView hands back as JSON: {"title": ..., "text": ...}.
(function () {
  var skip = 'nav, header, footer, aside, form, script, style, noscript';
  var scores = [];
  var paragraphs = document.querySelectorAll('p, pre, blockquote, li');
  for (var i = 0; i < paragraphs.length; i++) {
    var p = paragraphs[i];
    if (p.closest(skip)) continue;
    var text = (p.textContent || '').replace(/\s+/g, ' ').trim();
    // Short lines are mostly captions, buttons and links.
    if (text.length < 25) continue;
    var parent = p.parentElement;
    var entry = null;
    for (var j = 0; j < scores.length; j++) if (scores[j].node === parent) entry = scores[j];
    if (!entry) { entry = { node: parent, score: 0, parts: [] }; scores.push(entry); }
    entry.score += text.length;
    entry.parts.push(text);
  }
  var best = null;
  for (var k = 0; k < scores.length; k++) if (!best || scores[k].score > best.score) best = scores[k];
  var body = best ? best.parts.join('\n\n')
    : ((document.body && document.body.innerText) || '').replace(/[ \t]+/g, ' ').trim();
  var heading = document.querySelector('article h1, main h1, h1');
  var title = (heading && heading.textContent.trim()) || document.title || '';
  return { title: title, text: body };
})();
