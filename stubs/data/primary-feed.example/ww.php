<html><body><pre>Stand-in warning product page
</pre></body></html>
